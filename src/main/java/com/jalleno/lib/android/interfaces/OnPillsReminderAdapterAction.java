package com.jalleno.lib.android.interfaces;

public interface OnPillsReminderAdapterAction {
    /**
     * The amount and position are plain ints; no range is checked at this boundary.
     */
    void showPillsReminderEditModeItem(String drugName, int amount, int position);

}
