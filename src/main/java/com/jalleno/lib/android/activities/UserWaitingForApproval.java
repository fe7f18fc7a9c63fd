/*
 * Shows a fixed waiting-for-approval screen with its title and reports a screen view to analytics
 * each time it starts.
 */
package com.jalleno.lib.android.activities;

import android.os.Bundle;

import com.jalleno.lib.R;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;

public class UserWaitingForApproval extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.use_waiting_for_approval);
		setScreenTitle(getString(R.string.waiting_for_approval));
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("Waiting for approval");
	}
}
