/*
 * Exercises the PIN screens EnterPin, ChangePin, ResetPin and CollectSinglePin against servers
 * that Host starts before each test. Host.unlock signs a patient in and types a PIN on EnterPin.
 * Host.typePin enters a PIN on a keypad screen. Host.answerDialog presses Yes or No on the shown
 * dialog and returns its message. Host.next returns the activity that a screen started. The stored
 * PIN hash, the wrong-PIN counter and the status flags live in preferences shared by every screen,
 * so the tests seed and read them through PreferencesUtils between screens. Calls that reach the
 * server finish asynchronously, so the tests wait with Host.idleUntil before they assert.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 unlock with PIN, J5 forgot PIN from the PIN screen, J8 change PIN, terms on a 330, and the wrong-PIN counter. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

	/**
	 * Mail for tests that need no account made by Host.newPatient.
	 */
	private static final String ANNA = "anna.smith@example.com";

	@Before
	public void servers() {
		Host.startServers();
	}

	/** The stored PIN unlocks from the splash (Home next); after 2 s in the background the PIN is asked again. */
	@Test
	public void storedPinUnlocksFromSplashAndAfterBackground() throws Exception {
		// The last argument is the PIN typed on EnterPin; it matches the stored 1234, so EnterPin
		// starts Home and finishes.
		EnterPin enterPin = Host.unlock(ANNA, "1234", "MXHSP001", "APPROVED", "1234");
		assertStarted(Home.class, enterPin);
		assertTrue(enterPin.isFinishing());
		// The unlock clears the flag that marked EnterPin as opened from the splash.
		assertFalse(PreferencesUtils.isPinScreenFromSplash(enterPin));

		ActivityController<ChangePin> controller = Robolectric.buildActivity(ChangePin.class).setup();
		// A ChangePin created right after the unlock starts no PIN screen.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.pause().stop();
		// Waits 2.3 s of real time, 300 ms past the 2 s limit, before ChangePin comes back.
		Thread.sleep(2300);
		controller.restart().resume();
		// peek leaves the intent queued, so Host.next below can still take it.
		Intent intent = shadowOf(controller.get()).peekNextStartedActivity();
		assertTrue(intent.getBooleanExtra("appWasInBackground", false));
		EnterPin again = Host.next(controller.get());
		Host.typePin(again, "1234");
		assertTrue(again.isFinishing());
		// An EnterPin opened from the background finishes without starting Home.
		assertNull("back to the screen underneath", shadowOf(again).getNextStartedActivity());
	}

	/** A PIN changed on another device: the server answers 301, EnterPin asks for the new one and checks it there. */
	@Test
	public void pinChangedOnTheServerIsCheckedThere() throws Exception {
		// A fresh patient keeps this PIN change on the server away from the other tests.
		String mail = Host.newPatient("MXHSP001", "1234", "approve");
		EnterPin enterPin = Host.unlock(mail, "1234", "MXHSP001", "APPROVED", "1234");
		// Changes the PIN on the server as another device would, sending SHA-256 hashes of the old
		// and new PINs; the phone still stores the hash of 1234.
		Host.rx("changePin/", "{\"mail\":\"" + mail + "\",\"pin\":\"" + Utils.getSHA256FromString("1234")
				+ "\",\"newpin\":\"" + Utils.getSHA256FromString("5678") + "\"}");

		assertStarted(Home.class, enterPin);
		// ChangePin accepts 1234 locally, then sends the change with a hash the server no longer
		// holds, and the server answers 301.
		final ChangePin changePin = changeTo(enterPin, "1234", "4321");
		// The 301 is handled asynchronously, so this waits until ChangePin has started EnterPin.
		Host.idleUntil(() -> shadowOf(changePin).peekNextStartedActivity() != null);
		assertTrue(PreferencesUtils.isPinChangedOutside(changePin));
		EnterPin checked = Host.next(changePin);
		assertEquals(checked.getString(R.string.pin_changed_outside), keyboardTitle(checked));

		Host.typePin(checked, "1234");
		// The old PIN now fails on the server and counts as a wrong try: 10 are allowed, so 9 are
		// left.
		assertEquals("Incorrect PIN. You have 9 attempts left.", Host.answerDialog(checked, true));
		Host.typePin(checked, "5678");
		Host.idleUntil(checked::isFinishing);
		assertStarted(Home.class, checked);
		// A PIN the server accepts replaces the stored hash and clears the changed-outside flag.
		assertEquals(Utils.getSHA256FromString("5678"), PreferencesUtils.getPin(checked));
		assertFalse(PreferencesUtils.isPinChangedOutside(checked));
	}

	/** Forgot PIN on EnterPin: a reset code is sent (318 the second time, still ResetPin), the new PIN, once confirmed, unlocks. */
	@Test
	public void forgottenPinIsResetFromThePinScreen() throws Exception {
		String mail = Host.newPatient("MXHSP001", "1234", "approve");
		// Typing 1111 against the stored 1234 leaves the wrong-PIN dialog open, and forgotPin
		// answers it.
		EnterPin enterPin = Host.unlock(mail, "1234", "MXHSP001", "APPROVED", "1111");
		forgotPin(enterPin);
		// The first request starts ResetPin with the patient's mail; the test stays on EnterPin
		// instead of opening it.
		assertEquals(mail, Host.next(enterPin).getIntent().getStringExtra("email"));
		// Another wrong PIN brings the dialog back for a second request.
		Host.typePin(enterPin, "1111");
		forgotPin(enterPin);
		ResetPin resetPin = Host.next(enterPin);
		// Only one reset code exists, because the server answered the second request 318 without
		// issuing a new one.
		assertEquals("the second request was answered 318, no new code", 1, resetCodes(mail));

		// Takes the first code the admin endpoint lists for this mail and types it in as the
		// authorisation code.
		String code = new JsonParser().parse(Host.admin("/codes?mail=" + mail)).getAsJsonArray().get(0)
				.getAsJsonObject().get("code").getAsString();
		((EditText) resetPin.findViewById(R.id.txt_authorisation_code)).setText(code);
		// Each PIN field opens its own CollectSinglePin screen, and pickPin hands the typed PIN
		// back to ResetPin.
		pickPin(resetPin, R.id.txt_pin, "2468");
		pickPin(resetPin, R.id.txt_confirm_pin, "2468");
		// A PIN changed after it was confirmed is not sent
		pickPin(resetPin, R.id.txt_pin, "1357");
		// After 1357 the two fields differ, so the reset is refused with an error on the confirm
		// field.
		resetPin.findViewById(R.id.btnResetCode).performClick();
		assertEquals(resetPin.getString(R.string.incorrect_confirmed_pin),
				String.valueOf(((TextView) resetPin.findViewById(R.id.txt_confirm_pin)).getError()));
		// 2468 matches the confirmed PIN again, so the reset goes to the server.
		pickPin(resetPin, R.id.txt_pin, "2468");
		resetPin.findViewById(R.id.btnResetCode).performClick();
		assertEquals(resetPin.getString(R.string.pin_has_been_reset), Host.answerDialog(resetPin, true));
		assertTrue(resetPin.isFinishing());

		// EnterPin is still open underneath; the new PIN unlocks after an asynchronous step, and
		// the counter that the two 1111 entries raised goes back to 0.
		Host.typePin(enterPin, "2468");
		Host.idleUntil(enterPin::isFinishing);
		assertStarted(Home.class, enterPin);
		assertEquals(0, PreferencesUtils.getAmountOfIncorrectPins(enterPin));
	}

	/** Change PIN: current checked locally, the new one must differ and be retyped the same; the server takes it. */
	@Test
	public void pinIsChanged() throws Exception {
		String mail = Host.newPatient("MXHSP001", "1234", "approve");
		EnterPin enterPin = Host.unlock(mail, "1234", "MXHSP001", "APPROVED", "1234");
		// ChangePin takes three entries in turn: the current PIN, the new PIN, and the new PIN
		// again.
		ChangePin changePin = Robolectric.buildActivity(ChangePin.class).setup().get();
		// 0000 is not the stored PIN, so it is refused and counts as one wrong try.
		Host.typePin(changePin, "0000");
		assertEquals("Incorrect PIN. You have 9 attempts left.", Host.answerDialog(changePin, true));
		Host.typePin(changePin, "1234");
		// 1234 is accepted as current, then refused as the new PIN because it is unchanged.
		Host.typePin(changePin, "1234");
		assertEquals(changePin.getString(R.string.pins_must_be_new), Host.answerDialog(changePin, true));
		// 4321 followed by 4322 do not match, so the screen asks for the new PIN again, as its
		// keyboard title shows.
		Host.typePin(changePin, "4321");
		Host.typePin(changePin, "4322");
		assertEquals(changePin.getString(R.string.pins_dont_match), Host.answerDialog(changePin, true));
		assertEquals(changePin.getString(R.string.please_enter_new_4_digit_pin), keyboardTitle(changePin));
		Host.typePin(changePin, "4321");
		Host.typePin(changePin, "4321");
		assertEquals(changePin.getString(R.string.pin_saved_succesfully), Host.answerDialog(changePin, true));
		assertTrue(changePin.isFinishing());
		// The stored hash is now that of 4321.
		assertEquals(Utils.getSHA256FromString("4321"), PreferencesUtils.getPin(changePin));
		// getUserDetails/ answers status 0 for the new hash, which shows the server took the
		// change.
		assertTrue(Host.rx("getUserDetails/", "{\"mail\":\"" + mail + "\",\"pin\":\"" + Utils.getSHA256FromString("4321")
				+ "\",\"pharmacyid\":\"MXHSP001\"}").contains("\"status\":0"));
	}

	/** Terms changed: the 330 answer opens the terms dialog, Accept sends acceptTerms/, then the change goes through. */
	@Test
	public void termsAreAcceptedAndTheCallSucceeds() throws Exception {
		String mail = Host.newPatient("MXHSP001", "1234", "approve");
		// Marks the patient's terms as changed on the server, so the next call answers 330.
		Host.admin("/patient/terms?mail=" + mail);
		EnterPin enterPin = Host.unlock(mail, "1234", "MXHSP001", "APPROVED", "1234");
		ChangePin changePin = changeTo(enterPin, "1234", "4321");
		// Yes on the 330 notice opens a second dialog with the terms themselves.
		assertEquals("The terms and conditions have changed. Please read and accept them to continue.",
				Host.answerDialog(changePin, true));
		// The terms dialog shows up asynchronously, so this waits for it before reading its title.
		Host.idleUntil(() -> Host.dialog(changePin) != null);
		AlertDialogFragment terms = (AlertDialogFragment) changePin.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
		assertEquals("Terms and conditions", ((TextView) terms.getDialog().findViewById(R.id.txt_dialog_title)).getText().toString());
		// Accept sends acceptTerms/, but the PIN change is not resent until Enter is pressed.
		Host.answerDialog(changePin, true);
		// the retyped PIN is still on the keypad: Enter again
		changePin.findViewById(R.id.btn_enter).performClick();
		assertEquals(changePin.getString(R.string.pin_saved_succesfully), Host.answerDialog(changePin, true));
	}

	/**
	 * The counter adds up across screens and restarts, the last try has its own text, the "forgot PIN"
	 * button is left out for a disabled user, a right PIN resets it, and the 10th wrong PIN wipes all
	 * data and restarts at EnterPharmacyId.
	 */
	@Test
	public void wrongPinsCountDownAndTheTenthWipesTheData() {
		// Typing 0000 against the stored 1234 makes the unlock itself the first wrong try.
		EnterPin enterPin = Host.unlock(ANNA, "1234", "MXHSP001", "APPROVED", "0000");
		// A final copy for the lambda, since enterPin is reassigned further down.
		EnterPin first = enterPin;
		Host.idleUntil(() -> Host.dialog(first) != null);
		assertEquals("Incorrect PIN. You have 9 attempts left.", Host.dialog(enterPin));
		// For an enabled user, the wrong-PIN dialog offers Forgot PIN.
		assertEquals(enterPin.getString(R.string.forgot_pin), forgotButton(enterPin));
		Host.answerDialog(enterPin, true);
		Host.typePin(enterPin, "1234");
		assertEquals(0, PreferencesUtils.getAmountOfIncorrectPins(enterPin));

		// Seeds the counter at 3, so the wrong try on ChangePin is the 4th and leaves 6, which
		// shows that screens share the count.
		PreferencesUtils.saveAmountOfIncorrectPins(enterPin, 3);
		ChangePin changePin = Robolectric.buildActivity(ChangePin.class).setup().get();
		Host.typePin(changePin, "5555");
		assertEquals("Incorrect PIN. You have 6 attempts left.", Host.answerDialog(changePin, true));

		// With the status DISABLED, a new EnterPin reads the counter of 4 and leaves out the
		// forgot-PIN button.
		PreferencesUtils.saveUserStatus(enterPin, "DISABLED");
		enterPin = Robolectric.buildActivity(EnterPin.class).setup().get();
		// Wrong tries 5 to 9 leave 5 down to 1; the 9th, with one try left, shows its own last-try
		// text instead of the count.
		for (int left = 5; left >= 1; left--) {
			Host.typePin(enterPin, "0000");
			// A final copy of the current screen for the lambda.
			EnterPin screen = enterPin;
			Host.idleUntil(() -> Host.dialog(screen) != null);
			assertEquals("no forgot-PIN button for a disabled user", null, forgotButton(enterPin));
			assertEquals(left == 1 ? enterPin.getString(R.string.incorrect_pin_entered_9_times)
					: "Incorrect PIN. You have " + left + " attempts left.", Host.answerDialog(enterPin, true));
		}
		// The 10th wrong try clears the stored PIN and email and starts Home with dataWiped.
		Host.typePin(enterPin, "0000");
		assertEquals(enterPin.getString(R.string.incorrect_pin_10_times), Host.answerDialog(enterPin, true));
		assertNull(PreferencesUtils.getPin(enterPin));
		assertNull(PreferencesUtils.getEmail(enterPin));
		Intent wiped = shadowOf(enterPin).getNextStartedActivity();
		assertTrue(wiped.getBooleanExtra("dataWiped", false));
		// Home finishes in onCreate here, so only onCreate runs, as on a phone
		Home home = Robolectric.buildActivity(Home.class, wiped).create().get();
		// Home, given dataWiped, sends the user back to EnterPharmacyId.
		assertStarted(EnterPharmacyId.class, home);
	}

	/**
	 * Types the three ChangePin entries on a new screen: the current PIN, then the new PIN twice.
	 */
	private static ChangePin changeTo(EnterPin unlocked, String current, String pin) {
		ChangePin changePin = Robolectric.buildActivity(ChangePin.class).setup().get();
		Host.typePin(changePin, current);
		Host.typePin(changePin, pin);
		Host.typePin(changePin, pin);
		return changePin;
	}

	/** Wrong-PIN dialog -> "Forgot PIN?" -> OK sends the reset code request; waits for ResetPin. */
	private static void forgotPin(EnterPin enterPin) {
		// No presses the dialog's negative button, Forgot PIN, and Yes confirms the prompt that
		// follows.
		Host.answerDialog(enterPin, false);
		Host.answerDialog(enterPin, true);
		// Waits with peek, so the ResetPin intent stays queued for Host.next.
		Host.idleUntil(() -> shadowOf(enterPin).peekNextStartedActivity() != null);
	}

	/**
	 * Counts only entries of kind "reset", so other codes listed for the mail do not count.
	 */
	private static int resetCodes(String mail) throws Exception {
		int n = 0;
		for (com.google.gson.JsonElement code : new JsonParser().parse(Host.admin("/codes?mail=" + mail)).getAsJsonArray()) {
			n += "reset".equals(code.getAsJsonObject().get("kind").getAsString()) ? 1 : 0;
		}
		return n;
	}

	private static void pickPin(ResetPin resetPin, int field, String pin) {
		// The click starts CollectSinglePin, and deliverResult returns the typed PIN to ResetPin
		// as an activity result.
		resetPin.findViewById(field).performClick();
		CollectSinglePin pinScreen = Host.next(resetPin);
		Host.typePin(pinScreen, pin);
		Host.deliverResult(resetPin, pinScreen);
	}

	private static String forgotButton(EnterPin enterPin) {
		AlertDialogFragment dialog = (AlertDialogFragment) enterPin.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
		TextView button = dialog.getDialog().findViewById(R.id.btn_negative_option);
		// Returns null when the button is hidden, so the disabled-user check can compare against
		// null.
		return button.getVisibility() == android.view.View.VISIBLE ? button.getText().toString() : null;
	}

	private static String keyboardTitle(BaseFragmentPinActivity screen) {
		return ((TextView) screen.findViewById(R.id.keyboard_title)).getText().toString();
	}

	private static void assertStarted(Class<?> type, android.app.Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Takes the next started intent; a missing intent compares as null, so the assertion fails
		// instead of throwing a NullPointerException.
		assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
	}
}
