/*
 * Changes the user's PIN in three keyboard steps: the current PIN is checked against the stored
 * hash, then a new PIN is typed and typed again. The active step follows from which of the
 * current, new and retyped pins is still empty. The base class keeps these across recreation, and
 * onResume restores the matching keyboard title. The confirmed PIN is hashed and either sent to
 * the server, when an email is stored, or saved locally. In the server case the local hash is only
 * replaced after the server reports success.
 */
package com.jalleno.lib.android.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId;
import com.jalleno.lib.android.models.exceptions.TermsAndConditionsException;
import com.jalleno.lib.android.tasks.BaseAsyncTask;
import com.jalleno.lib.android.tasks.ChangePinTask;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

public class ChangePin extends BaseFragmentPinActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pin);
		setScreenTitle(getString(R.string.change_pin));
		Bundle bundle = new Bundle();
		bundle.putString("keyboardTitle", getString(R.string.enter_pin_current));
		createPinFragment(bundle);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("Change PIN");
	}

	@Override
	protected void onResume() {
		// Only after recreation: the title is rebuilt from the first pin still empty, matching the
		// step onPinSelected will handle next; when all three are set the title is left alone.
		if (savedInstanceState != null) {
			if (TextUtils.isEmpty(getPinNormal())) {
				setKeyboardTitle(getString(R.string.enter_pin_current));
			} else {
				if (TextUtils.isEmpty(getPinNew())) {
					setKeyboardTitle(getString(R.string.please_enter_new_4_digit_pin));
				} else {
					if (TextUtils.isEmpty(getPinNewRetyped())) {
						setKeyboardTitle(getString(R.string.please_retype_new_4_digit_pin));
					}
				}
			}

		}
		super.onResume();
	}

	@Override
	public void onPinSelected(String pin) {
		if (TextUtils.isEmpty(getPinNormal())) {
			if (isCorrectPinEntered(pin)) {
				// A correct current PIN resets the wrong-entry counter kept by the base class.
				PreferencesUtils.saveAmountOfIncorrectPins(this, 0);
				setPinNormal(pin);
				setKeyboardTitle(getString(R.string.please_enter_new_4_digit_pin));
			} else {
				updateCounterForInvalidPinAndShowDialog();
			}
			// Cleared on both outcomes so the next entry starts blank.
			clearPin();
		} else {
			if (TextUtils.isEmpty(getPinNew())) {
				setPinNew(pin);

				// A new PIN equal to the current one is rejected and the new-PIN step repeats.
				if (doPinsMatch(getPinNormal(), getPinNew())) {
					clearPin();
					setPinNew(null);
					setPinNewRetyped(null);
					setKeyboardTitle(getString(R.string.please_enter_new_4_digit_pin));
					AlertDialogFragment.showAlertDialog(this, getString(R.string.app_name),
							getString(R.string.pins_must_be_new), getString(R.string.ok), null,
							AlertDialogId.CONFIRMATION, null);
				} else {
					setKeyboardTitle(getString(R.string.please_retype_new_4_digit_pin));
					clearPin();
				}
			} else {
				setPinNewRetyped(pin);

				// On a mismatch both new entries are dropped, sending the user back to the new-PIN
				// step while the verified current PIN is kept.
				if (doPinsMatch(getPinNew(), getPinNewRetyped())) {
					updatedPin(getPinNew());
				} else {
					clearPin();
					setPinNew(null);
					setPinNewRetyped(null);
					setKeyboardTitle(getString(R.string.please_enter_new_4_digit_pin));
					AlertDialogFragment.showAlertDialog(this, getString(R.string.app_name),
							getString(R.string.pins_dont_match), getString(R.string.ok), null,
							AlertDialogId.CONFIRMATION, null);
				}
			}
		}
	}

	private void updatedPin(String newPin) {

		// With a stored email the change goes to the server; otherwise only the local hash is
		// updated.
		if (!TextUtils.isEmpty(PreferencesUtils.getEmail(this))) {
			executeChangePinTask(this, Utils.getSHA256FromString(newPin));
		} else {
			PreferencesUtils.savePin(this, Utils.getSHA256FromString(newPin));
			AlertDialogFragment.showAlertDialog(this, getString(R.string.app_name),
					getString(R.string.pin_saved_succesfully), getString(R.string.ok), null,
					AlertDialogId.CONFIRMATION_BACK, null);
		}
	}

	@Override
	public void onCancelPressed() {
		finish();
	}
	
	private void executeChangePinTask(final BaseFragmentActivity context, final String newPin) {

		final BaseAsyncTask.AsyncTaskListener asyncTaskListener = new BaseAsyncTask.AsyncTaskListener() {

			@Override
			public void onSuccess(Object result) {
				// The hash is written only once the server accepted it, so a failure leaves the
				// old PIN in place.
				PreferencesUtils.savePin(context, newPin);
				AlertDialogFragment.showAlertDialog(context, getString(R.string.app_name),
						getString(R.string.pin_saved_succesfully), getString(R.string.ok),
						null, AlertDialogId.CONFIRMATION_BACK, null);
			}

			@Override
			public void onFailure(Exception exception) {
				String message = getString(R.string.unable_to_change_pin);

				if (ExceptionHandler.isKnownException(exception)) {
					message = exception.getMessage();
				}

				// A terms exception opens an alert whose positive press, handled below, shows the
				// terms dialog.
				if (exception instanceof TermsAndConditionsException) {
					AlertDialogFragment.showAlertDialog(context, null, message, getString(R.string.ok),
							null, AlertDialogId.OPEN_TERMS_AND_CONDITIONS, null);
				} else {
					AlertDialogFragment.showAlertDialog(context, getString(R.string.app_name),
							message, getString(R.string.ok), null, AlertDialogId.CONFIRMATION, null);
				}
			}

			@Override
			public void onCancel() {

			}
		};
		final ChangePinTask changePinTask = new ChangePinTask(context, asyncTaskListener, newPin);
		changePinTask.execute();
	}
	
	@Override
	public void onPositiveClick(AlertDialogFragment fragment, AlertDialogId alertId, Bundle params) {
		// Every id, including those handled in this switch, is also passed to the base handler
		// afterwards.
		switch (alertId) {
			case ERROR_BACK:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case OPEN_TERMS_AND_CONDITIONS:
				showTermsAndConditionsDialog();
				break;
			case TERMS_AND_CONDITIONS:
				// A positive press on the terms dialog accepts the terms through the inherited
				// task.
				executeAcceptTermsTask();
				break;
		}
		
		super.onPositiveClick(fragment, alertId, params);
	}

}
