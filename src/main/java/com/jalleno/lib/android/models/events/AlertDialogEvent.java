/*
 * Abstract Serializable base for events that pair an AlertDialogFragment.AlertDialogId with a
 * Bundle. Both fields are final, are set only in the constructor, and are returned unchanged by
 * the getters.
 */
package com.jalleno.lib.android.models.events;

import android.os.Bundle;

import com.jalleno.lib.android.fragments.AlertDialogFragment;

import java.io.Serializable;

public abstract class AlertDialogEvent implements Serializable  {

    private static final long                           serialVersionUID    = 1L;
    private final AlertDialogFragment.AlertDialogId     dialogId;
    /**
     * The Bundle reference is stored as given and not copied, so any later change the caller makes
     * to it shows through getDataBundle.
     */
    private final Bundle                                dataBundle;

    public AlertDialogEvent(AlertDialogFragment.AlertDialogId dialogId, Bundle dataBundle) {
        this.dialogId = dialogId;
        this.dataBundle = dataBundle;
    }

    public AlertDialogFragment.AlertDialogId getDialogId() {
        return dialogId;
    }

    public Bundle getDataBundle() {
        return dataBundle;
    }

}
