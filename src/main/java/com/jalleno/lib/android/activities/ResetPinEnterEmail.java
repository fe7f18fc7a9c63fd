/*
 * First step of a PIN reset: takes an email address, asks the user to confirm, then requests a
 * reset code in the background. The address is validated by getEmailIfValid once before the
 * confirmation dialog and again when the dialog's positive button sends the request. On success
 * this screen finishes and moves on to the reset screen with the email. Failures show an alert
 * unless the activity has already been destroyed.
 */
package com.jalleno.lib.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.tasks.BaseAsyncTask;
import com.jalleno.lib.android.tasks.SendResetPinCodeTask;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.Utils;

public class ResetPinEnterEmail extends BaseFragmentActivity implements View.OnClickListener {

	public static final String EMAIL_KEY = "email_key";

	private EditText tvEmail;
	private Button btnGetResetCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actvitiy_reset_pin_enter_email);
		setScreenTitle(getString(R.string.reset_pin_title));

		btnGetResetCode = (Button) findViewById(R.id.btnGetResetCode);
		btnGetResetCode.setOnClickListener(this);

		tvEmail = (EditText) findViewById(R.id.tvEmail);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("Reset PIN");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnGetResetCode) {
			resetPinOnEmail();
		}
	}

	private void resetPinOnEmail() {
		// Empty and malformed addresses both produce the same error; nothing is sent until the
		// user confirms the RESET_PIN dialog.
		if (getEmailIfValid() == null) {
			Utils.setErrorMessage(tvEmail, getString(R.string.please_provide_valid_email_address), true);
		} else {
			AlertDialogFragment.showAlertDialog(this, getString(R.string.app_name), getString(R.string.are_you_sure_you_want_to_reset_your_pin_), getString(R.string.yes),
					getString(R.string.no), AlertDialogFragment.AlertDialogId.RESET_PIN, null);
		}
	}

	@Override
	public void onPositiveClick(AlertDialogFragment dlgFragment, AlertDialogFragment.AlertDialogId id, Bundle extras) {
		if (id == AlertDialogFragment.AlertDialogId.RESET_PIN) {
			// The field is read again instead of reusing the earlier check, so an address changed
			// while the dialog was open is revalidated, and an invalid one is passed on as null.
			sendResetPinCodeRequest(this, getEmailIfValid());
		} else {
			super.onPositiveClick(dlgFragment, id, extras);
		}
	}

	private String getEmailIfValid() {
		String email = tvEmail.getText().toString();
		// Empty text returns before validateEmail is reached, so validateEmail never gets an empty
		// string.
		if (TextUtils.isEmpty(email)) {
			return null;
		}
		return Utils.validateEmail(email) ? email : null;
	}

	private void sendResetPinCodeRequest(Context context, final String email) {
		final Activity activity = this;
		BaseAsyncTask.AsyncTaskListener listener = new BaseAsyncTask.AsyncTaskListener() {

			@Override
			public void onSuccess(Object object) {
				// A callback that arrives after the activity is destroyed does nothing, and a null
				// result is ignored as well.
				if (!activity.isDestroyed() && object != null) {
					// Finishing first removes this screen from the back stack before the next
					// screen opens.
					finish();
					goToResetPinScreen(email);
				}

			}

			@Override
			public void onFailure(Exception exception) {
				if (!activity.isDestroyed()) {
					String message = getString(R.string.error_while_performing_operation);
					// Unknown exceptions keep the generic error text instead of their own message.
					if (ExceptionHandler.isKnownException(exception)) {
						message = exception.getMessage();
					}
					AlertDialogFragment.showAlertDialog(ResetPinEnterEmail.this, getString(R.string.app_name), message, getString(R.string.ok), null,
							AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
				}

			}

			@Override
			public void onCancel() {
			}
		};

		SendResetPinCodeTask sendResetPinCodeTask = new SendResetPinCodeTask(context, null, getString(R.string.resetting_pin_please_wait), true, true, listener, email);
		sendResetPinCodeTask.execute();

	}

}
