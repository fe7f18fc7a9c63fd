/*
 * Collects an authorisation code, a PIN and a repeat of that PIN, then sends the email from the
 * starting intent to a background reset task with the code and the PIN passed through
 * Utils.getSHA256FromString. Tapping either PIN field opens CollectSinglePin for a result.
 * onActivityResult keeps the returned PIN in that view's tag and shows only bullets. The reset
 * button validates the form before starting the task, and any edit to the code or any newly
 * entered PIN clears all shown errors. Success zeroes the saved count of wrong PINs, while failure
 * shows a message dialog, with a separate dialog for terms-and-conditions failures.
 */
package com.jalleno.lib.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.models.exceptions.TermsAndConditionsException;
import com.jalleno.lib.android.tasks.BaseAsyncTask;
import com.jalleno.lib.android.tasks.ResetPinTask;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

public class ResetPin extends BaseFragmentActivity implements View.OnClickListener, TextWatcher {

	public static final String ORIGINAL_PIN_KEY = "originalPinKey";
	public static final String CONFIRM_PIN_KEY = "confirmPinKey";

	public static final int GET_PIN_REQUEST_CODE = 100;
	public static final int CONFIRM_PIN_REQUEST_CODE = 101;

	private TextView txtConfirmPin;
	private TextView txtPin;

	private Button btnResetPin;
	private EditText txtAuthorisationCode;
	private String email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pin);
		setScreenTitle(getString(R.string.reset_pin_title));
		// Read with the literal key "email", so a missing extra leaves this null and it is passed
		// to the reset task as null.
		email = getIntent().getStringExtra("email");

		txtPin = (TextView) findViewById(R.id.txt_pin);
		txtPin.setOnClickListener(this);

		txtConfirmPin = (TextView) findViewById(R.id.txt_confirm_pin);
		txtConfirmPin.setOnClickListener(this);

		btnResetPin = (Button) findViewById(R.id.btnResetCode);
		btnResetPin.setOnClickListener(this);

		txtAuthorisationCode = (EditText) findViewById(R.id.txt_authorisation_code);
		// Only the authorisation code has a text watcher; the PIN fields drop their errors in
		// onActivityResult instead.
		txtAuthorisationCode.addTextChangedListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("Reset PIN");
	}

	@Override
	public void onClick(View v) {
		if (v == txtPin) {
			showEnterPinScreen(false);
		} else if (v == txtConfirmPin) {
			showEnterPinScreen(true);
		} else if (v == btnResetPin) {
			// The raw PIN is used only for validation and for comparison with the confirmation;
			// the task receives its Utils.getSHA256FromString value.
			String pin = getPin(txtPin);
			String authCode = getText(txtAuthorisationCode);
			if (isFormValid(pin, authCode)) {
				resetPin(this, email, authCode, Utils.getSHA256FromString(pin));
			}
		}
	}

	private void showEnterPinScreen(boolean isForConfirm) {
		Intent intent = new Intent(this, CollectSinglePin.class);
		intent.putExtra("confirmPinNewUser", isForConfirm);
		if (isForConfirm) {
			intent.putExtra("pinForConfirm", getPin(txtPin));
		}
		intent.putExtra("screenTitle", getString(R.string.reset_pin_title));
		intent.putExtra("keyboardDescription", getString(R.string.please_enter_your_4_digit_pin));

		// The request code chosen here decides whether onActivityResult writes the returned PIN to
		// txtPin or to txtConfirmPin.
		startActivityForResult(intent, isForConfirm ? CONFIRM_PIN_REQUEST_CODE : GET_PIN_REQUEST_CODE);
	}

	/**
	 * All three fields are cleared together, so fixing any one input also hides an error shown on
	 * another.
	 */
	private void clearErrors() {
		txtPin.setError(null);
		txtConfirmPin.setError(null);
		txtAuthorisationCode.setError(null);
	}

	/**
	 * The authorisation code is checked before the PIN and the PIN before its confirmation, so at
	 * most one error shows at a time.
	 */
	private boolean isFormValid(String pin, String authCode) {
		boolean isFormValid = true;
		// Only null counts as missing here, so what getText and getPin return for blank input
		// decides whether these branches fire.
		if (authCode == null) {
			Utils.setErrorMessage(txtAuthorisationCode, getString(R.string.please_provide_authorisation_code));
			isFormValid = false;
		} else if (pin == null) {
			Utils.setErrorMessage(txtPin, getString(R.string.please_provide_pin), true);
			isFormValid = false;
		} else if (!pin.equals(getPin(txtConfirmPin))) {
			Utils.setErrorMessage(txtConfirmPin, getString(R.string.incorrect_confirmed_pin), true);
			isFormValid = false;
		}
		return isFormValid;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == GET_PIN_REQUEST_CODE) {
			// A cancelled entry or a result without a "pinNormal" extra leaves the field and any
			// earlier PIN unchanged.
			if (resultCode == Activity.RESULT_OK && intent != null && intent.getStringExtra("pinNormal") != null) {
				// The real PIN is kept in the tag, while the visible text is only bullets.
				txtPin.setTag(intent.getStringExtra("pinNormal"));
				txtPin.setText(getString(R.string.bullets));
				clearErrors();
			}

		} else if (requestCode == CONFIRM_PIN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && intent != null && intent.getStringExtra("pinNormal") != null) {

				txtConfirmPin.setTag(intent.getStringExtra("pinNormal"));
				txtConfirmPin.setText(getString(R.string.bullets));
				clearErrors();
			}
		}
	}

	private void resetPin(final BaseFragmentActivity context, String email, String authorisationCode, String pinHash) {
		BaseAsyncTask.AsyncTaskListener listener = new BaseAsyncTask.AsyncTaskListener() {

			@Override
			public void onSuccess(Object object) {
				// A null result is ignored: no dialog is shown and the incorrect-PIN counter stays
				// as it was.
				if (object != null) {
					PreferencesUtils.saveAmountOfIncorrectPins(context, 0);
					AlertDialogFragment.showAlertDialog(context, getString(R.string.app_name), getString(R.string.pin_has_been_reset), getString(R.string.ok), null,
							AlertDialogFragment.AlertDialogId.CONFIRMATION_BACK, null);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				String errorMessage = getString(R.string.pin_couldnt_be_reset);
				// Known exceptions show their own message; any other exception falls back to the
				// generic could-not-reset text.
				if (ExceptionHandler.isKnownException(exception)) {
					errorMessage = exception.getMessage();
				}

				// This dialog uses the OPEN_TERMS_AND_CONDITIONS id, which onPositiveClick turns
				// into showing the terms dialog.
				if (exception instanceof TermsAndConditionsException) {
					AlertDialogFragment.showAlertDialog(ResetPin.this, null, errorMessage, getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.OPEN_TERMS_AND_CONDITIONS,
							null);
				} else {
					AlertDialogFragment.showAlertDialog(context, getString(R.string.app_name), errorMessage, getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION,
							null);
				}
			}

			@Override
			public void onCancel() {
			}
		};

		ResetPinTask resetPinTask = new ResetPinTask(context, null, getString(R.string.sending_details_please_wait), true, true, listener, email, authorisationCode,
				pinHash);
		resetPinTask.execute();
	}

	@Override
	public void onPositiveClick(AlertDialogFragment dlgFragment, AlertDialogFragment.AlertDialogId id, Bundle extras) {
		// Every other id goes to the base class, including the CONFIRMATION_BACK and CONFIRMATION
		// dialogs opened by the reset listener.
		switch (id) {
		case TERMS_AND_CONDITIONS:
			executeAcceptTermsTask();
			break;
		case OPEN_TERMS_AND_CONDITIONS:
			showTermsAndConditionsDialog();
			break;
		default:
			super.onPositiveClick(dlgFragment, id, extras);
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any change in the authorisation code hides all errors, not just the error on that field.
		clearErrors();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
