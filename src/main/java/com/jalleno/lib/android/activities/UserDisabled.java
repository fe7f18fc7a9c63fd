/*
 * Shows a disabled-account notice with the pharmacy's name, address and phone number, all taken
 * from stored branding data. It rechecks the account with the server on every resume; a failure
 * carrying a UserDisabledException replaces the stored nomination-disabled text with that
 * exception's message. initViews must run before the branding setters, because they write into the
 * views it looks up. Pressing back sends the app to the background instead of closing the screen.
 */
package com.jalleno.lib.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.exceptions.UserDisabledException;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.tasks.AsyncTaskListenerImpl;
import com.jalleno.lib.android.tasks.GetUserDetailsTask;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

public class UserDisabled extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Read once in onCreate from preferences and may be null; each setter checks for null before
	 * using it.
	 */
	private BrandingData branding;
	private Button btnCallPharmacy, btnRefresh;
	private TextView txtAddress, txtPharmacyName, txtUserBlocked;
	private View btnCallPharmacyContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_disabled);
		setScreenTitle(getString(R.string.account_disabled));

		initViews();
		branding = PreferencesUtils.getBranding(UserDisabled.this);
		setPhoneNumber();
		setAddress();
		setPharmacyName();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("User disabled");
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkUserStatus();
	}

	private void checkUserStatus() {
		// Only onFailure is overridden; success falls to the AsyncTaskListenerImpl defaults, and
		// any exception other than UserDisabledException leaves the current text as it is.
		GetUserDetailsTask.getUserDetails(this, false, PreferencesUtils.getCredentials(this), new AsyncTaskListenerImpl() {

			@Override
			public void onFailure(Exception ex) {
				if (ex instanceof UserDisabledException) {
					String message = ex.getMessage();
					txtUserBlocked.setText(message);
				}
			};

		}).execute();
	}

	/**
	 * Initializes the views.
	 */
	private void initViews() {

		String userNominationDisabledMessage = PreferencesUtils.getUserNominationDisabledMessage(this);

		txtUserBlocked = (TextView) findViewById(R.id.txt_user_blocked);
		txtUserBlocked.setText(userNominationDisabledMessage);

		btnCallPharmacyContainer = findViewById(R.id.btn_call_pharmacy_container);
		btnCallPharmacyContainer.setOnClickListener(this);
		// The call button starts hidden and only setPhoneNumber can show it; the refresh button
		// stays hidden on this screen.
		btnCallPharmacyContainer.setVisibility(View.GONE);

		btnCallPharmacy = (Button) findViewById(R.id.btn_call_pharmacy);

		btnRefresh = (Button) findViewById(R.id.btn_refresh);
		btnRefresh.setVisibility(View.GONE);

		txtPharmacyName = (TextView) findViewById(R.id.txt_pharmacy_name);
		txtAddress = (TextView) findViewById(R.id.txt_address);
	}

	/**
	 * Sets the telephone number of the pharmacy.
	 */
	private void setPhoneNumber() {
		if (branding != null && !TextUtils.isEmpty(branding.getPhone())) {
			btnCallPharmacy.setText(branding.getPhone());
			try {
				// Any failure while tinting is swallowed, so the number is still set and the
				// container still made visible.
				int textColor = BrandingUtils.getInstance(this).getTextColor();
				ImageView imgTelephone = (ImageView) btnCallPharmacyContainer.findViewById(R.id.img_telephone);
				imgTelephone.setColorFilter(textColor);
			} catch (Exception e) {
				// Leave the icon untinted if the colour can't be applied
			}

			btnCallPharmacyContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the address of the pharmacy.
	 */
	private void setAddress() {
		if (branding != null) {
			StringBuilder address = branding.getFormattedPharmacyAddress();
			// An empty formatted address leaves the view's existing text in place.
			if (!TextUtils.isEmpty(address.toString())) {
				txtAddress.setText(address.toString());
			}
		}
	}

	/**
	 * Sets the pharmacy name.
	 */
	private void setPharmacyName() {
		if (branding != null && !TextUtils.isEmpty(branding.getPharmacyName())) {
			txtPharmacyName.setText(branding.getPharmacyName());
			txtPharmacyName.setVisibility(View.VISIBLE);
		} else {
			// With no branding or an empty name, the view is hidden rather than left blank.
			txtPharmacyName.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The container only becomes visible after setPhoneNumber found branding with a phone, so
		// branding is set whenever this click can arrive.
		if (v == btnCallPharmacyContainer)
			Utils.startPhoneIntent(UserDisabled.this, branding.getPhone(), true);

	}

	@Override
	public void onBackPressed() {
		// Back moves the app to the background instead of revealing earlier screens.
		Utils.goToBackground(this);
	}
}
