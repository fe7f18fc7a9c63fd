package com.jalleno.lib.android.fragments;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * A DialogFragment that can be shown and dismissed after its host has saved its state: both
 * commit with state loss allowed instead of throwing IllegalStateException.
 */
public class CommitSafeDialogFragment extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }
}
