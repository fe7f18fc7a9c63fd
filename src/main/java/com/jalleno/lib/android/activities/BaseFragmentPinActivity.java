/*
 * Shared base for screens that take a PIN on an on-screen keyboard fragment. It hosts or reuses
 * that fragment and keeps up to three entered PINs (current, new, retyped) across recreation
 * through the saved-state bundle. It checks an entry against the stored SHA-256 hash, counts wrong
 * entries up to a data wipe and runs the forgot-PIN flow. Subclasses call createPinFragment after
 * setting a layout that holds the keyboard container, then react to onPinSelected. The dialog ids
 * FORGOT_PIN and RESET_PIN_REQUEST link the wrong-PIN alert, the reset confirmation and the
 * reset-code request.
 */
package com.jalleno.lib.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId;
import com.jalleno.lib.android.fragments.PinKeyboardFragment;
import com.jalleno.lib.android.models.exceptions.CodeForPinResetAlreadySentException;
import com.jalleno.lib.android.tasks.BaseAsyncTask;
import com.jalleno.lib.android.tasks.SendResetPinCodeTask;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.utils.Utils;

public abstract class BaseFragmentPinActivity extends BaseFragmentActivity implements PinKeyboardFragment.PickNumberListener {

	/**
	 * Total wrong entries allowed; the persisted counter is measured against it, so reaching it
	 * triggers the wipe.
	 */
	protected static final int										INCORRECT_PIN_ATTEMPTS	= 10;

	protected String												pinNormal;
	protected String												pinNew;
	protected String												pinNewRepeat;

	/**
	 * Tag used to find the keyboard fragment again when the activity is recreated.
	 */
	protected String												KEYBOARD_FRAGMENT_TAG	= "keyboardFragmentTag";

	protected PinKeyboardFragment									pinKeyboardFragment;

	public static final String										PIN_NORMAL				= "pinNormal";

	public static final String										PIN_NEW					= "pinNew";

	public static final String										PIN_NEW_RETYPED			= "pinNewRetyped";

	/**
	 * Kept so subclasses can tell in onResume whether the screen is being recreated; it is null on
	 * a fresh start.
	 */
	protected Bundle												savedInstanceState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Pins are restored here, before any subclass code after super.onCreate runs, so
			// subclasses already see them filled.
			restorePins(savedInstanceState);
		}
		this.savedInstanceState = savedInstanceState;
	}

	protected void createPinFragment(Bundle args) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final String tag = KEYBOARD_FRAGMENT_TAG;

		final Fragment fragmentByName = fragmentManager.findFragmentByTag(tag);

		// On recreation the fragment manager has already re-added the tagged fragment, so only a
		// missing one is created; adding unconditionally would stack a second keyboard. The args,
		// such as the keyboard title, only reach a newly created fragment.
		if (fragmentByName == null) {
			pinKeyboardFragment = PinKeyboardFragment.getInstance(args);
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.keyboard_container, pinKeyboardFragment, tag);
			transaction.commit();
		} else {
			pinKeyboardFragment = (PinKeyboardFragment) fragmentManager.findFragmentByTag(tag);
		}
	}

	protected void restorePins(Bundle savedInstanceState) {
		this.setPinNormal(savedInstanceState.getString(PIN_NORMAL));
		this.setPinNew(savedInstanceState.getString(PIN_NEW));
		this.setPinNewRetyped(savedInstanceState.getString(PIN_NEW_RETYPED));
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		// A pin not entered yet is stored as null and comes back as null, which subclasses read as
		// that step not done.
		outState.putString(PIN_NORMAL, this.getPinNormal());
		outState.putString(PIN_NEW, this.getPinNew());
		outState.putString(PIN_NEW_RETYPED, this.getPinNewRetyped());
		super.onSaveInstanceState(outState);
    }

	@Override
	public void onPositiveClick(AlertDialogFragment fragment, AlertDialogId alertId, Bundle params) {
		switch (alertId) {
			case FORGOT_PIN:
				// On the wrong-PIN alert the positive button is OK; clearing the keyboard lets the
				// user type again.
				clearPin();
				break;
			case RESET_PIN_REQUEST:
				// Confirmed reset: the code is requested for the email saved in preferences.
				sendResetPinCodeRequest(this, PreferencesUtils.getEmail(this));
				break;
			default:
				super.onPositiveClick(fragment, alertId, params);
		}
	}

	@Override
	public void onNegativeClick(AlertDialogFragment fragment, AlertDialogId alertId, Bundle params) {
		switch (alertId) {
			case FORGOT_PIN:
				// On the wrong-PIN alert the negative button is the optional forgot-PIN one, so
				// pressing it asks for confirmation before any code is sent.
				AlertDialogFragment.showAlertDialog(BaseFragmentPinActivity.this, getString(R.string.app_name),
						getString(R.string.are_you_sure_you_want_to_reset_your_pin_), getString(R.string.ok),
						getString(R.string.cancel), AlertDialogId.RESET_PIN_REQUEST, null);
				break;
			default:
				super.onNegativeClick(fragment, alertId, params);
		}
	}

	private void sendResetPinCodeRequest(final Context context, final String email) {
		final BaseAsyncTask.AsyncTaskListener asyncTaskListener = new BaseAsyncTask.AsyncTaskListener() {

			@Override
			public void onSuccess(Object result) {
				// A null result is ignored and the user stays on this screen.
				if (result != null) {
					goToResetPinScreen(email);
				}
			}

			@Override
			public void onFailure(Exception exception) {
				final String message = getString(R.string.error_while_performing_operation);
				final String positiveButtonTitle = null;

				// Network failures reuse the FORGOT_PIN id with OK passed as the negative button,
				// so closing the alert goes back through onNegativeClick and offers the reset
				// again.
				if (ExceptionHandler.checkIfNetworkException(exception, BaseFragmentPinActivity.this) != null) {
					AlertDialogFragment.showAlertDialog(BaseFragmentPinActivity.this,
							getString(R.string.app_name), exception.getMessage(), positiveButtonTitle,
							getString(R.string.ok), AlertDialogId.FORGOT_PIN, null);
				} else if (exception instanceof CodeForPinResetAlreadySentException) {
					// A reset code was already sent, so go straight to the reset screen
					goToResetPinScreen(email);
				} else {
					String finalMessage = message;

					// Known exceptions carry a message meant for the user; anything else keeps the
					// generic error text.
					if (ExceptionHandler.isKnownException(exception)) {
						finalMessage = exception.getMessage();
					}

					AlertDialogFragment.showAlertDialog(BaseFragmentPinActivity.this,
							getString(R.string.app_name), finalMessage, positiveButtonTitle,
							getString(R.string.ok), AlertDialogId.CONFIRMATION, null);
				}
			}

			@Override
			public void onCancel() {

			}
		};

		final SendResetPinCodeTask sendResetPinCodeTask = new SendResetPinCodeTask(context, null,
				getString(R.string.sending_details_please_wait), true, true, asyncTaskListener, email);
		sendResetPinCodeTask.execute();

	}

	protected boolean isCorrectPinEntered(String enteredPin) {
		final String correctPin = PreferencesUtils.getPin(this);
		final String pinEnteredInSha256 = Utils.getSHA256FromString(enteredPin);
		// The stored value is a hash, so the entry is hashed before comparing, ignoring case; a
		// missing stored PIN or a null hash counts as wrong.
		return correctPin != null && pinEnteredInSha256 != null && correctPin.equalsIgnoreCase(pinEnteredInSha256);
	}

	protected void updateCounterForInvalidPinAndShowDialog() {
		// The counter is persisted before the branch so it survives restarts. Example: stored 8
		// becomes 9, leaving 1 try and the last-try message; stored 9 becomes 10, leaving 0 and
		// wiping user data.
		int incorrectPinEntries = PreferencesUtils.getAmountOfIncorrectPins(this);
		incorrectPinEntries++;
		final int remainingTries = INCORRECT_PIN_ATTEMPTS - incorrectPinEntries;
		PreferencesUtils.saveAmountOfIncorrectPins(this, incorrectPinEntries);

		if (remainingTries <= 0) {
			Utils.wipeUserData(this);
			AlertDialogFragment.showAlertDialog(this, getString(R.string.app_name),
					getString(R.string.incorrect_pin_10_times), getString(R.string.ok), null, AlertDialogId.DATA_WIPE,
					null);
		} else {
			// Show alert dialog
			String message = String.format(RxConstants.LOCALE, getString(R.string.incorrect_pin_entered), remainingTries);

			// With one try left, the formatted count is replaced by its own warning.
			if (remainingTries == 1) {
				message = getString(R.string.incorrect_pin_entered_9_times);
			}

			boolean forgotPinButtonHidden = false;

			// Removed or disabled users get null in place of the forgot-PIN label as the negative
			// button title.
			if (PreferencesUtils.isUserRemoved(this) || PreferencesUtils.isUserDisabled(this)) {
				forgotPinButtonHidden = true;
			}

			AlertDialogFragment.showAlertDialog(this, getString(R.string.app_name), message, getString(R.string.ok),
					forgotPinButtonHidden ? null : getString(R.string.forgot_pin), AlertDialogId.FORGOT_PIN, null);
		}
	}

	protected void clearPin() {
		if (pinKeyboardFragment != null) {
			pinKeyboardFragment.clearPin();
		}
	}

	protected boolean doPinsMatch(String pin1, String pin2) {
		// Null or empty on either side never matches; otherwise the comparison ignores case.
		if (!TextUtils.isEmpty(pin1) && !TextUtils.isEmpty(pin2)) {
			if (pin1.equalsIgnoreCase(pin2)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	protected void setKeyboardTitle(String text) {
		if (pinKeyboardFragment != null) {
			pinKeyboardFragment.setDialogTitle(text);
		}

	}

	protected String getKeyboardTitle() {
		// Null when the keyboard fragment has not been created yet.
		return (pinKeyboardFragment != null) ? pinKeyboardFragment.getDialogTitle() : null;
	}

	public String getPinNormal() {
		return pinNormal;
	}

	public void setPinNormal(String pin) {
		this.pinNormal = pin;
	}

	public String getPinNew() {
		return pinNew;
	}

	public void setPinNew(String pinNew) {
		this.pinNew = pinNew;
	}

	public String getPinNewRetyped() {
		// Backed by the pinNewRepeat field.
		return pinNewRepeat;
	}

	public void setPinNewRetyped(String pinNewRetyped) {
		this.pinNewRepeat = pinNewRetyped;
	}
}
