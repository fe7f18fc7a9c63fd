/*
 * Immutable Serializable event that carries one boolean. The constructor sets it once,
 * updateAdverts() reads it back, and the class holds no other state.
 */
package com.jalleno.lib.android.models.events;

import java.io.Serializable;

/**
 * Adverts fetched event flag
 */
public class AdvertsFetchedEvent implements Serializable {

    private static final long           serialVersionUID    = 1L;
    private final boolean               updateAdverts;

    public AdvertsFetchedEvent(boolean updateAdverts) {
        this.updateAdverts = updateAdverts;
    }

    public boolean updateAdverts() {
        return updateAdverts;
    }

}
