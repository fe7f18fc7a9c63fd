/*
 * Holds, with no setters, one dialog's answer: the AlertDialogFragment dialog id, whether the
 * positive button was clicked, and a Bundle. AddDrugFragment acts on the id only for positive
 * clicks.
 */
package com.jalleno.lib.android.fragments.repeats;

import android.os.Bundle;

import com.jalleno.lib.android.fragments.AlertDialogFragment;

public class DialogEvent {
    private AlertDialogFragment.AlertDialogId dialogId;
    private boolean isPositiveClick;
    private Bundle data;

    public DialogEvent(AlertDialogFragment.AlertDialogId dialogId, boolean isPositiveClick, Bundle data) {
        this.dialogId = dialogId;
        this.isPositiveClick = isPositiveClick;
        this.data = data;
    }

    public AlertDialogFragment.AlertDialogId getDialogId() {
        return dialogId;
    }

    public boolean isPositiveClick() {
        return isPositiveClick;
    }

    public Bundle getData() {
        return data;
    }
}
