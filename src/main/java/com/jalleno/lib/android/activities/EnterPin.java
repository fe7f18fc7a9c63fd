/*
 * PIN lock screen. handleNewIntent reads three flags: whether the app came back from the
 * background, whether the screen was opened from the splash, and whether the PIN was changed
 * elsewhere. These flags set the keyboard title and decide what back does. A PIN is accepted
 * either by a local check or, when the PIN changed elsewhere or the local check fails, by fetching
 * user details with the hashed PIN. Acceptance resets the stored counters and flags before
 * finishing.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.NoConnectionError;
import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId;
import com.jalleno.lib.android.models.exceptions.InvalidPinException;
import com.jalleno.lib.android.models.exceptions.RxWebServiceException;
import com.jalleno.lib.android.models.ws.Credentials;
import com.jalleno.lib.android.tasks.BaseAsyncTask.AsyncTaskListener;
import com.jalleno.lib.android.tasks.GetUserDetailsTask;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

public class EnterPin extends BaseFragmentPinActivity {

	private boolean wasAppInBackground;
	private boolean isPinChangedOutside;
	private boolean isPinScreenFromSplash;
	
	public static final String NAVIGATE_TO_HOME = "navigateToHome";
	
	public static final String ENTER_PIN_FROM_SPLASH = "enterPinFromSplash";
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is set. onCreate then passes the keyboard title again in
		// extraInfo, because the PIN fragment is created afterwards.
		handleNewIntent(getIntent());
		setContentView(R.layout.enter_pin);

		setScreenTitle(getString(R.string.welcome));
		isPinChangedOutside = PreferencesUtils.isPinChangedOutside(this);

		Bundle extraInfo = new Bundle();
		extraInfo.putString("keyboardTitle", isPinChangedOutside ? getString(R.string.pin_changed_outside) : getString(R.string.please_enter_your_4_digit_pin));
		createPinFragment(extraInfo);
	}

	@Override
	public void handleNewIntent(Intent intent) {
		super.handleNewIntent(intent);
		isPinChangedOutside = PreferencesUtils.isPinChangedOutside(this);
		isPinScreenFromSplash = PreferencesUtils.isPinScreenFromSplash(this);
		wasAppInBackground = getIntent().getBooleanExtra(APP_WAS_IN_BACKGROUND, false);
		// Records that the PIN screen is active whenever any of the three flags is set.
		if (wasPinScreenShown()) {
			PreferencesUtils.setEnterPinScreenActive(this, true);
		}

		setKeyboardTitle(getString(isPinChangedOutside ? R.string.pin_changed_outside : R.string.please_enter_your_4_digit_pin));
	}

	private boolean wasPinScreenShown() {
		return wasAppInBackground || isPinScreenFromSplash || isPinChangedOutside;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts with an empty entry.
		clearPin();
		setPinNormal(null);
	}

	@Override
	public void onBackPressed() {
		// When locked after the background or after a PIN change elsewhere, back moves the app to
		// the background instead of finishing this screen.
		if (wasAppInBackground || isPinChangedOutside) {
			Utils.goToBackground(this);
		} else {
			PreferencesUtils.setEnterPinScreenActive(this, false);
			finish();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.jalleno.lib.android.activities.BaseFragmentPinActivity#onPinSelected(java.lang.String)
	 */
	@Override
	public void onPinSelected(String value) {
		setPinNormal(value);
		if(value == null) {
			AlertDialogFragment.showAlertDialog(this, getString(R.string.app_name), getString(R.string.please_provide_pin), getString(R.string.ok), null, AlertDialogId.CONFIRMATION, null);
		} else {

			// The stored credentials get the SHA-256 hash of the entered PIN, ready for server
			// verification.
			Credentials credentials = PreferencesUtils.getCredentials(this);
			credentials.setPin(Utils.getSHA256FromString(getPinNormal()));

			// The local check is skipped when the PIN changed elsewhere. A local mismatch also
			// goes to the server, so a new server PIN can still be accepted.
			if (!isPinChangedOutside && isCorrectPinEntered(value)) {
				correctPinEntered();
			} else {
				getUserDetails(this, credentials);
			}
		}
	}
	
	private void getUserDetails(final BaseFragmentActivity context, Credentials credentials) {
		AsyncTaskListener listener = new AsyncTaskListener() {

			@Override
			public void onSuccess(Object result) {
				correctPinEntered();
			}

			@Override
			public void onFailure(Exception ex) {
				
				// These failures count as an incorrect attempt and clear the entry. Other errors
				// only show a message and do not touch the counter.
				if (ex instanceof InvalidPinException || ex instanceof NoConnectionError || ex instanceof RxWebServiceException) {
					clearPin();
					updateCounterForInvalidPinAndShowDialog();
				} else {
					String message = getString(R.string.couldn_t_verify_pin);
					if(ExceptionHandler.isKnownException(ex)) {
						message = ex.getMessage();
					}
					AlertDialogFragment.showAlertDialog(context, getString(R.string.app_name), message, getString(R.string.ok), null, AlertDialogId.CONFIRMATION, null);
				}
			}

			@Override
			public void onCancel() {
			}
		};

		// Offline, the listener fails at once with NoConnectionError, so being offline counts as
		// an incorrect attempt.
		if (Utils.isNetworkAvailable(this)) {
			GetUserDetailsTask.getUserDetails(context, false, credentials, listener).execute();
		} else {
			listener.onFailure(new NoConnectionError());
		}
	}

	/**
	 * Resets the incorrect-PIN counter and all three flags. It redirects only when not resumed
	 * from the background; in that case finishing simply uncovers the previous screen.
	 */
	private void correctPinEntered() {
		PreferencesUtils.saveAmountOfIncorrectPins(this, 0);
		PreferencesUtils.setPinChangedOutside(this, false);
		PreferencesUtils.setPinScreenFromSplash(this, false);
		PreferencesUtils.setEnterPinScreenActive(this, false);

		if(!wasAppInBackground) {
			redirectToProperScreen();
		}

		finish();
	}

	/* (non-Javadoc)
	 * @see com.jalleno.lib.android.activities.BaseFragmentPinActivity#onCancelPressed()
	 */
	@Override
	public void onCancelPressed() {
		// Cancel behaves exactly like back, including sending the app to the background when
		// locked.
		onBackPressed();
	}
}
