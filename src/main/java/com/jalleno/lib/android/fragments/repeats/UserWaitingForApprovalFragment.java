/*
 * Static screen telling the user their account is waiting for approval. It sets the screen title
 * when its view is created and reports a screen view on every start, so each return to this screen
 * is counted again.
 */
package com.jalleno.lib.android.fragments.repeats;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;

public class UserWaitingForApprovalFragment extends BaseNavigatorFragment {

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.use_waiting_for_approval, container, false);
		setScreenTitle(getString(R.string.waiting_for_approval));
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("Waiting for approval");
	}

	/**
	 * The fragment takes no arguments, so the bundle stays empty.
	 */
	public static UserWaitingForApprovalFragment newInstance() {
		Bundle args = new Bundle();
		UserWaitingForApprovalFragment fragment = new UserWaitingForApprovalFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
