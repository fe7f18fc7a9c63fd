/*
 * Immutable Serializable event that holds a single boolean. The constructor fixes it,
 * updateViews() returns it, and there is no other state.
 */
package com.jalleno.lib.android.models.events;

import java.io.Serializable;

/**
 * Branding fetched event flag
 */
public class BrandingFetchedEvent implements Serializable {

    private static final long           serialVersionUID    = 1L;
    private final boolean               updateViews;

    public BrandingFetchedEvent(boolean updateViews) {
        this.updateViews = updateViews;
    }

    public boolean updateViews() {
        return updateViews;
    }

}
