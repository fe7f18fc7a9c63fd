package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.AlertDialogFragment;

/**
 * Two-step PIN entry. The first entry is kept as pinNormal and the second as pinNew. When they
 * match, the PIN is returned under the "pinNormal" extra with RESULT_OK.
 */
public class SetPin extends BaseFragmentPinActivity {

	private boolean confirmPINFragment;
	private String pinToConfirm;
	private String originalPin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_pin);
		setScreenTitle(getString(R.string.set_pin));

		getConfirmPinCodeFlag();
		getPinForConfirm();

    Bundle bundle = new Bundle();
    bundle.putString("keyboardTitle", getString(R.string.please_set_your_pin));
    createPinFragment(bundle);
	}

	@Override
	protected void onResume() {
		// When a first PIN already exists, show the confirm prompt again and drop any second
		// entry, so the user re-enters only the confirmation.
		if (savedInstanceState != null && !TextUtils.isEmpty(getPinNormal())) {
			setKeyboardTitle(getString(R.string.please_confirm_4_digit_pin));
		}
		if (!TextUtils.isEmpty(getPinNormal())) {
			clearPin();
			setPinNew(null);
		}
		super.onResume();
	}

	@Override
	public void onPinSelected(String pin) {
		// In confirmation mode every entry must equal originalPinKey, and a missing original
		// rejects all entries. This runs first, so a rejected entry is never stored.
		if (shouldShowConfirmationPinAlert(pin)) {
			// The user has confirmed an empty PIN code or entered the wrong code. Show an alert.
			AlertDialogFragment.showAlertDialog(this, getString(R.string.app_name), getString(R.string.incorrect_pin),
					getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
			return;
		}

		if (TextUtils.isEmpty(getPinNormal())) {
			setPinNormal(pin);
			setKeyboardTitle(getString(R.string.please_confirm_4_digit_pin));
			clearPin();
		} else if (TextUtils.isEmpty(getPinNew())) {
			setPinNew(pin);
			final boolean doPinsMatch = doPinsMatch(getPinNormal(), getPinNew());
			if (doPinsMatch) {
				Intent intent = new Intent();
				intent.putExtra("pinNormal", getPinNew());
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// On a mismatch both PINs are reset, so the user starts again from the first
				// entry.
				clearPin();
				setPinNormal(null);
				setPinNew(null);

				setKeyboardTitle(getString(R.string.please_set_your_pin));
				AlertDialogFragment.showAlertDialog(this, getString(R.string.app_name), getString(R.string.pins_dont_match),
						getString(R.string.ok), null, AlertDialogFragment.AlertDialogId.CONFIRMATION, null);
			}
		}
	}

	/**
	 * This is to receive extra data from the previous created activity. In this case we received a confirmPinKey, which is an
	 * indicator to create this fragment as a confirmation pin;
	 */
	private void getConfirmPinCodeFlag() {
		Bundle bundle = retrieveExtras();
		if (bundle != null) {
			// A missing confirmPinKey reads as false, which gives the normal set-PIN flow.
			confirmPINFragment = bundle.getBoolean("confirmPinKey");
		}
	}

	private void getPinForConfirm() {
		Bundle bundle = retrieveExtras();
		if (bundle != null) {
			pinToConfirm = bundle.getString("originalPinKey");
		}
	}

	private Bundle retrieveExtras() {
		Bundle bundle = null;
		Intent intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
		}
		return bundle;
	}

	/**
	 * This is an indicator to know if the confirmation pin code was selected, if true, then the condition to verify if the returned pin
	 * code, is empty or wrong, is executed in order to show the alert.
	 */
	private boolean shouldShowConfirmationPinAlert(String pin) {
		return confirmPINFragment && (pinToConfirm == null || !pin.equals(pinToConfirm));
	}

	@Override
	public void onCancelPressed() {
		finish();
	}
}
