package com.jalleno.lib.android.activities;

import com.jalleno.lib.android.fragments.BaseFragment;
import com.jalleno.lib.android.fragments.repeats.NewOrderFragment;

/**
 * The new repeat order screen the older RepeatsHistory and ConfirmRepeat start. The screen is now
 * NewOrderFragment, which this opens as the root of the repeat orders tab. A sent order returns
 * RESULT_OK to the caller, as ORDER_REPEAT_REQUEST_CODE in RepeatsHistory expects.
 */
public class NewRepeatSummary extends NavigationActivity {

    private static final int REPEAT_ORDERS_INDEX = 1;

    @Override
    protected int getStartIndex() {
        return REPEAT_ORDERS_INDEX;
    }

    @Override
    protected BaseFragment createRootFragment(int index) {
        if (index == REPEAT_ORDERS_INDEX) {
            return NewOrderFragment.newInstance(null);
        }
        return super.createRootFragment(index);
    }

    @Override
    public void clearStack() {
        setResult(RESULT_OK);
        finish();
    }
}
