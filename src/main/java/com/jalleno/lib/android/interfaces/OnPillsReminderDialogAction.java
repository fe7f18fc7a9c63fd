/*
 * Callback contract for adding a Drug, replacing the Drug at a list index, and asking for a delete
 * dialog by index.
 */
package com.jalleno.lib.android.interfaces;

import com.jalleno.lib.android.models.general.Drug;

public interface OnPillsReminderDialogAction {

    void addDrug(Drug drug);
    void updateDrug(Drug drug, int index);
    void showDeleteAlertDialog(int index);

}
