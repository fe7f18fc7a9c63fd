/*
 * Shows an account-removed notice with pharmacy contact details from stored branding, and lets the
 * user ask the server again through a refresh button. The screen is left on three paths: onResume
 * or back when the stored removed flag is clear, and a refresh that succeeds with the user
 * approved. On each path it goes home if the launching intent had navigateToHome set, and
 * otherwise just finishes. While the user is still removed, back sends the app to the background.
 * Refresh failures are reported in an alert.
 */
package com.jalleno.lib.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.tasks.AsyncTaskListenerImpl;
import com.jalleno.lib.android.tasks.GetUserDetailsTask;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

public class UserRemoved extends BaseFragmentActivity implements View.OnClickListener {

	private BrandingData branding;
	private Button btnCallPharmacy, btnRefresh;
	private View btnCallPharmacyContainer;
	private TextView txtAddress, txtPharmacyName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_removed);
		setScreenTitle(getString(R.string.account_removed));

		initViews();
		branding = PreferencesUtils.getBranding(UserRemoved.this);
		setPhoneNumber();
		setAddress();
		setPharmacyName();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("User removed");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Check if user has been removed or not
		if (!PreferencesUtils.isUserRemoved(this)) {
			// Reached only when the stored removed flag is clear; because this runs on every
			// resume, the screen closes as soon as it returns after the flag was cleared
			// elsewhere.
			if (getIntent().getBooleanExtra("navigateToHome", false)) {
				goToHomeScreen();
			} else {
				finish();
			}
			return;
		}
	}

	/**
	 * Initializes the views.
	 */
	private void initViews() {
		btnCallPharmacyContainer = findViewById(R.id.btn_call_pharmacy_container);
		btnCallPharmacyContainer.setOnClickListener(this);
		btnCallPharmacyContainer.setVisibility(View.GONE);

		btnCallPharmacy = (Button) findViewById(R.id.btn_call_pharmacy);

		btnRefresh = (Button) findViewById(R.id.btn_refresh);
		// Unlike the disabled-account screen, refresh is left visible here and wired to
		// checkUserStatus.
		btnRefresh.setOnClickListener(this);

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
				int textColor = BrandingUtils.getInstance(this).getTextColor();
				ImageView imgTelephone = (ImageView) btnCallPharmacyContainer.findViewById(R.id.img_telephone);
				imgTelephone.setColorFilter(textColor);
			} catch (Exception e) {
				// Leave the icon untinted if the colour can't be applied
			}
			// Shown only once a non-empty phone exists, so onClick can read branding.getPhone()
			// whenever this container is clickable.
			btnCallPharmacyContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the address of the pharmacy.
	 */
	private void setAddress() {
		if (branding != null) {
			StringBuilder address = branding.getFormattedPharmacyAddress();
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
			txtPharmacyName.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnCallPharmacyContainer) {
			Utils.startPhoneIntent(UserRemoved.this, branding.getPhone(), true);
		} else if (v == btnRefresh) {
			checkUserStatus(this);
		}
	}

	/**
	 * Checks if the user is removed, and handles it accordingly.
	 */
	private void checkUserStatus(final BaseFragmentActivity context) {

		// context is this activity; the callbacks use it for preference reads and for hosting the
		// alert.
		GetUserDetailsTask.getUserDetails(this, false, PreferencesUtils.getCredentials(this), new AsyncTaskListenerImpl() {

			// Success alone does not close the screen: it leaves only if the stored data now marks
			// the user approved, otherwise it stays without any message.
			@Override
			public void onSuccess(Object data) {
				// The user has been approved again
				if (PreferencesUtils.isUserApproved(context)) {
					if (getIntent().getBooleanExtra("navigateToHome", false)) {
						goToHomeScreen();
					} else {
						finish();
					}
				}
			}

			@Override
			public void onFailure(Exception ex) {
				// The message is chosen in three steps: a generic text, replaced by the exception
				// message if ExceptionHandler knows the exception, then replaced by the removed
				// text if preferences still mark the user removed. So a known exception while
				// still removed shows the removed text.
				String errorMessage = getString(R.string.couldn_t_check_account_details_account);
				if (ExceptionHandler.isKnownException(ex)) {
					errorMessage = ex.getMessage();
				}

				if (PreferencesUtils.isUserRemoved(context)) {
					errorMessage = getString(R.string.your_account_has_been_removed_please_contact_your_pharmacy);
				}

				AlertDialogFragment.showAlertDialog(context, getString(R.string.app_name), errorMessage, getString(R.string.ok), null,
						AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
			}

		}).execute();
	}

	@Override
	public void onBackPressed() {
		// Uses the same exit rule as onResume, so back leaves only once the removed flag is clear.
		if (!PreferencesUtils.isUserRemoved(this)) {
			if (getIntent().getBooleanExtra("navigateToHome", false)) {
				goToHomeScreen();
			} else {
				finish();
			}
		} else {
			Utils.goToBackground(this);
		}
	}
}
