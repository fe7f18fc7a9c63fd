/*
 * Collects one PIN and hands it back to the caller as the activity result under PIN_NORMAL,
 * together with the confirm flag it was started with. Intent extras set the screen title and
 * keyboard text and, for a confirmation step, the PIN the new entry must equal. A mismatch shows
 * an alert and keeps the screen open.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId;

public class CollectSinglePin extends BaseFragmentPinActivity {

	public static final String	SCREEN_TITLE				= "screenTitle";

	public static final String	KEYBOARD_DESCRIPTION		= "keyboardDescription";

	private String				keyboardDescription;

	private String				screenTitle;

	private boolean				confirmPINFragment;

	private static final String	PIN_FOR_CONFIRM			= "pinForConfirm";

	private String				pinForConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_pin);
		prepareWordings();

		setScreenTitle(screenTitle);
		Bundle bundle = new Bundle();
		// Both read the intent extras into fields before any entry can be checked.
		getConfirmPinCodeFlag();
		getPinForConfirm();
		bundle.putString("keyboardTitle", keyboardDescription);
		createPinFragment(bundle);
	}

	@Override
	protected void onResume() {
		// Every resume starts from an empty entry, whether after another screen or after
		// recreation.
		clearPin();
		setPinNormal(null);
		super.onResume();
	}

	@Override
	public void onPinSelected(String pin) {
		setPinNormal(pin);

		// A null entry shows a prompt instead of returning a result.
		if (pin == null) {
			AlertDialogFragment.showAlertDialog(CollectSinglePin.this, getString(R.string.app_name),
					getString(R.string.please_provide_pin), getString(R.string.ok), null, AlertDialogId.CONFIRMATION,
					null);
		} else if (shouldShowConfirmationPinAlert(pin)) {
			AlertDialogFragment.showAlertDialog(CollectSinglePin.this, getString(R.string.app_name),
					getString(R.string.incorrect_pin), getString(R.string.ok), null, AlertDialogId.CONFIRMATION, null);
		} else {
			finishAndReturnPin();
		}
	}

	@Override
	public void onCancelPressed() {
		onBackPressed();
	}

	/**
	 * Reads the screen title and keyboard description from the intent extras; the default texts are used when there
	 * are no extras
	 * 
	 */
	private void prepareWordings() {
		Bundle extras = retrieveExtras();
		screenTitle = getString(R.string.enter_pin);
		keyboardDescription = getString(R.string.enter_pin_you_will_use_to_login);

		if (extras != null) {
			// A key that is absent keeps its default text.
			screenTitle = extras.getString(SCREEN_TITLE, screenTitle);
			keyboardDescription = extras.getString(KEYBOARD_DESCRIPTION, keyboardDescription);
		}
	}

	/**
	 * Reads the flag telling whether the entered pin has to match a previously entered one
	 * 
	 */
	private void getConfirmPinCodeFlag() {
		Bundle extras = retrieveExtras();

		if (extras != null) {
			confirmPINFragment = extras.getBoolean("confirmPinNewUser");
		}
	}

	/**
	 * Retrieve the pin that was entered previously when this confirm screen is displayed
	 */
	private void getPinForConfirm() {
		Bundle extras = retrieveExtras();

		if (extras != null) {
			pinForConfirm = extras.getString(PIN_FOR_CONFIRM);
		}
	}

	private Bundle retrieveExtras() {
		Bundle extras = null;
		Intent intent = getIntent();

		if (intent != null) {
			extras = intent.getExtras();
		}
		return extras;
	}

	private boolean shouldShowConfirmationPinAlert(String pin) {
		boolean shouldShowAlert = confirmPINFragment;

		// The alert shows only in confirm mode when no previous PIN was passed or the entry
		// differs, compared case-sensitively. Example: confirm set and previous 1234; entry 1243
		// gives the alert, entry 1234 returns it.
		if (!confirmPINFragment || (pinForConfirm != null && pin.equals(pinForConfirm))) {
			shouldShowAlert = false;
		}

		return shouldShowAlert;
	}

	private void finishAndReturnPin() {
		Intent intent = new Intent();
		intent.putExtra(PIN_NORMAL, getPinNormal());
		// The flag is echoed back so the caller can tell a confirmation result from a first entry.
		intent.putExtra("confirmPinNewUser", confirmPINFragment);
		setResult(RESULT_OK, intent);
		finish();
	}
}
