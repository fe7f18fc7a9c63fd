/*
 * Shows a settings menu of five buttons, each opening another screen or a web page. User details
 * are fetched from the server on creation and again whenever the change-PIN screen comes back
 * cancelled. Every onResume recomputes whether the service-distance button is shown, using the
 * user details held in preferences, so the button follows the country stored there at that moment.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.ws.ResponseUserDetails;
import com.jalleno.lib.android.tasks.GetUserDetailsTask;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.utils.Utils;

/**
 * Settings screen, which contains the following buttons:
 * <li> Your Details;
 * <li> Change PIN;
 * <li> Local service distance;
 * <li> Terms and Conditions;
 * <li> Support.
 */
public class Settings extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Lets onActivityResult tell the result of ChangePin apart; results for any other request code
	 * are ignored.
	 */
	private static final int CHANGE_PIN_REQUEST_CODE = 1234;

	private View btnDetails;
	private View btnChangePin;
	private View btnServiceDistance;
	private View btnTerms;
	private View btnSupport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		setScreenTitle(getString(R.string.settings));

		btnDetails = findViewById(R.id.btn_details);
		btnDetails.setOnClickListener(this);

		btnChangePin = findViewById(R.id.btn_pin);
		btnChangePin.setOnClickListener(this);

		btnServiceDistance = findViewById(R.id.btn_service_distance);
		btnServiceDistance.setOnClickListener(this);

		btnTerms = findViewById(R.id.btn_terms);
		btnTerms.setOnClickListener(this);

		btnSupport = findViewById(R.id.btn_support);
		btnSupport.setOnClickListener(this);

		// The fetch is gated by the inherited canFetchUserDetails check, which is given the saved
		// state.
		if (canFetchUserDetails(savedInstanceState)) {
			getUserDetails();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("Settings");
	}

	@Override
	protected void onResume() {
		super.onResume();

		final ResponseUserDetails userDetails = PreferencesUtils.getUserDetails(this);
		final String userCountry = userDetails != null ? userDetails.getCountry() : null;
		// The resource string is the receiver of a case-insensitive comparison, so missing details
		// or a null country give false and hide the button instead of throwing. A stored country
		// that differs from the resource only in letter case still shows it.
		if (!getString(R.string.country_england).equalsIgnoreCase(userCountry)) {
			btnServiceDistance.setVisibility(View.GONE);
		} else {
			btnServiceDistance.setVisibility(View.VISIBLE);
		}
	}

	private void getUserDetails() {
		// No listener is passed, so this activity does not react to the task finishing.
		GetUserDetailsTask.getUserDetails(this, false, PreferencesUtils.getCredentials(this), null).execute();
	}

	@Override
	public void onClick(View v) {
		// Clicks are matched by identity against the stored button references; a click from any
		// other view does nothing.
		if (v == btnDetails) {
			startActivity(new Intent(this, YourDetails.class));
		} else if (v == btnChangePin) {
			startActivityForResult(new Intent(this, ChangePin.class), CHANGE_PIN_REQUEST_CODE);
		} else if (v == btnServiceDistance) {
			startActivity(new Intent(this, LocalServiceDistance.class));
		} else if (v == btnTerms) {
			Utils.startWebViewIntent(this, getString(R.string.terms_and_conditions), RxConstants.getTermsAndConditionUrl(), false, false);
		} else if (v == btnSupport) {
			Utils.startWebViewIntent(this, getString(R.string.support), RxConstants.getSupportUrl(), false, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled ChangePin triggers a refetch; RESULT_OK and other result codes fall
		// through untouched.
		if (requestCode == CHANGE_PIN_REQUEST_CODE && resultCode == RESULT_CANCELED) {
			getUserDetails();
		}
	}
}
