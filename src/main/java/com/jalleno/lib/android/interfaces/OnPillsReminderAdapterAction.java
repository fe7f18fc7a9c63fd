package com.jalleno.lib.android.interfaces;

public interface OnPillsReminderAdapterAction {
    /**
     * Both index parameters are plain ints; no range is checked at this boundary.
     */
    void showPillsReminderEditModeItem(String caller, int index, int currentIndex);

}
