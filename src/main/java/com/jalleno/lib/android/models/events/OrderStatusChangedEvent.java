/*
 * Immutable Serializable event that wraps one final boolean. The constructor supplies it,
 * updateOrdersList() returns it, and no other fields exist.
 */
package com.jalleno.lib.android.models.events;

import java.io.Serializable;

/**
 * Order Status Changed event flag
 */
public class OrderStatusChangedEvent implements Serializable {

    private static final long           serialVersionUID    = 1L;
    private final boolean               updateOrdersList;

    public OrderStatusChangedEvent(boolean updateOrdersList) {
        this.updateOrdersList = updateOrdersList;
    }

    public boolean updateOrdersList() {
        return updateOrdersList;
    }

}
