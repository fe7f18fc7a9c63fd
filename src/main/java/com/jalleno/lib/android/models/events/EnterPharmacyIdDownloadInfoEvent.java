/*
 * Concrete AlertDialogEvent subclass that adds no state or behaviour. It hands the dialog id and
 * Bundle straight to the base constructor.
 */
package com.jalleno.lib.android.models.events;

import android.os.Bundle;

import com.jalleno.lib.android.fragments.AlertDialogFragment;

public class EnterPharmacyIdDownloadInfoEvent extends AlertDialogEvent  {

    private static final long        serialVersionUID    = 1L;

    public EnterPharmacyIdDownloadInfoEvent(AlertDialogFragment.AlertDialogId dialogId, Bundle dataBundle) {
        super(dialogId, dataBundle);
    }

}
