/*
 * Immutable Serializable event with one final boolean. The constructor sets it and isDatabaseNew()
 * returns it unchanged.
 */
package com.jalleno.lib.android.models.events;

import java.io.Serializable;

public class DrugsDatabaseFetchedEvent implements Serializable {

    private static final long           serialVersionUID    = 1L;
    private final boolean isDatabaseNew;

    public DrugsDatabaseFetchedEvent(boolean isDatabaseNew) {
        this.isDatabaseNew = isDatabaseNew;
    }

    public boolean isDatabaseNew() {
        return isDatabaseNew;
    }

}
