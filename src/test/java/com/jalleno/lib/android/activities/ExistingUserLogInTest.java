/*
 * Drives the existing-user tab of EnterPharmacyId against servers started before each test. logIn
 * fills the id, gets the PIN through a CollectSinglePin round trip and presses Continue. A
 * successful log-in finishes the screen and starts YourDetails with the not-logged-in flag.
 * Refused log-ins are read back from the field error or the dialog text. The reset path runs
 * through ResetPinEnterEmail and ResetPin and reads the code from the server's admin endpoint.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonParser;
import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: log in as an existing user on EnterPharmacyId's existing-user tab; J6/J7: reset a forgotten PIN from there. */
@RunWith(RobolectricTestRunner.class)
public class ExistingUserLogInTest {

	private EnterPharmacyId screen;

	@Before
	public void existingUserTab() {
		Host.startServers();
		screen = Robolectric.buildActivity(EnterPharmacyId.class).setup().get();
		screen.findViewById(R.id.btn_existing_user).performClick();
	}

	/** Id, PIN and e-mail checked by getUserDetails/, the pharmacy's information downloaded, YourDetails next. */
	@Test
	public void existingUserLogsIn() {
		// The id is typed without the MX prefix, yet the stored pharmacy id comes back as
		// MXHSP001.
		logIn("HSP001", "1234", "anna.smith@example.com");
		Host.idleUntil(screen::isFinishing);
		assertNotLoggedInYourDetails(shadowOf(screen).getNextStartedActivity());
		assertEquals("MXHSP001", PreferencesUtils.getPharmacyId(screen));
		assertEquals("anna.smith@example.com", PreferencesUtils.getEmail(screen));
		assertEquals("High Street Pharmacy", PreferencesUtils.getBranding(screen).getPharmacyName());
	}

	/** A patient of another pharmacy is asked first; Yes downloads the pharmacy typed. */
	@Test
	public void patientOfAnotherPharmacyConfirmsTheChange() {
		// The same patient entering another pharmacy's id gets a dialog naming the pharmacy on
		// record, and only Yes goes on to download the new one.
		logIn("RVP002", "1234", "anna.smith@example.com");
		assertEquals("Your account belongs to pharmacy MXHSP001. You are changing pharmacy. Do you want to continue?",
				Host.answerDialog(screen, true));
		Host.idleUntil(screen::isFinishing);
		assertNotLoggedInYourDetails(shadowOf(screen).getNextStartedActivity());
		assertEquals("MXRVP002", PreferencesUtils.getPharmacyId(screen));
		assertEquals("Riverside Pharmacy", PreferencesUtils.getBranding(screen).getPharmacyName());
	}

	/** A bad e-mail stops at the field; a wrong PIN and a removed account get their dialogs and stay here. */
	@Test
	public void refusedLogIns() throws Exception {
		// An e-mail without a domain stops at the field's error, so no dialog follows; the next
		// attempt uses the right address with a wrong PIN.
		logIn("HSP001", "1234", "anna.smith@");
		assertEquals(screen.getString(R.string.please_provide_valid_email_address),
				((EditText) screen.findViewById(R.id.txt_pharmacy_email)).getError().toString());

		logIn("HSP001", "9999", "anna.smith@example.com");
		assertEquals("The PIN is not correct.", Host.answerDialog(screen, true));

		// A fresh patient is made with PIN 1357 and then removed, so the id and PIN are right and
		// only the account state refuses the log-in. No e-mail is stored after that.
		String removed = Host.newPatient("MXHSP001", "1357", "remove");
		logIn("HSP001", "1357", removed);
		assertEquals(screen.getString(R.string.your_account_has_been_removed_please_contact_your_pharmacy),
				Host.answerDialog(screen, true));
		assertTrue(!screen.isFinishing() && PreferencesUtils.getEmail(screen) == null);
	}

	/** J6/J7: reset code by e-mail (318 while one is valid), ResetPin with the code and a new PIN, which then logs in. */
	@Test
	public void forgottenPinIsResetByEmail() throws Exception {
		String mail = Host.newPatient("MXRVP002", "1234", "approve");
		ResetPinEnterEmail enterEmail = requestCode("carol@");
		assertEquals(screen.getString(R.string.please_provide_valid_email_address),
				((EditText) enterEmail.findViewById(R.id.tvEmail)).getError().toString());
		enterEmail = requestCode(mail);
		// Answering the first dialog lets ResetPinEnterEmail finish; ResetPin then carries the
		// address as its email extra.
		Host.answerDialog(enterEmail, true);
		Host.idleUntil(enterEmail::isFinishing);
		ResetPin resetPin = Host.next(enterEmail);
		assertEquals(mail, resetPin.getIntent().getStringExtra("email"));
		// A second request for the same address, made while the first code is still open, gets a
		// dialog after the first one saying a code was already sent.
		ResetPinEnterEmail again = requestCode(mail);
		Host.answerDialog(again, true);
		assertEquals("A code to reset your PIN has already been sent to " + mail + ".", Host.answerDialog(again, true));

		pickPin(resetPin, R.id.txt_pin, "2468");
		pickPin(resetPin, R.id.txt_confirm_pin, "2468");
		((EditText) resetPin.findViewById(R.id.txt_authorisation_code)).setText("000000");
		// A wrong code is refused and ResetPin stays open. The real code is then taken from the
		// first entry of the admin codes list for this address.
		resetPin.findViewById(R.id.btnResetCode).performClick();
		assertEquals("The reset code is not correct.", Host.answerDialog(resetPin, true));
		String code = new JsonParser().parse(Host.admin("/codes?mail=" + mail)).getAsJsonArray().get(0)
				.getAsJsonObject().get("code").getAsString();
		((EditText) resetPin.findViewById(R.id.txt_authorisation_code)).setText(code);
		resetPin.findViewById(R.id.btnResetCode).performClick();
		assertEquals(screen.getString(R.string.pin_has_been_reset), Host.answerDialog(resetPin, true));
		assertTrue(resetPin.isFinishing());

		logIn("RVP002", "2468", mail);
		Host.idleUntil(screen::isFinishing);
		assertNotLoggedInYourDetails(shadowOf(screen).getNextStartedActivity());
	}

	private ResetPinEnterEmail requestCode(String mail) {
		screen.findViewById(R.id.btn_reset_pin).performClick();
		ResetPinEnterEmail enterEmail = Host.next(screen);
		((EditText) enterEmail.findViewById(R.id.tvEmail)).setText(mail);
		enterEmail.findViewById(R.id.btnGetResetCode).performClick();
		return enterEmail;
	}

	/**
	 * Each PIN field on ResetPin opens its own CollectSinglePin, and the digits reach ResetPin
	 * only through the delivered result.
	 */
	private static void pickPin(ResetPin resetPin, int field, String pin) {
		resetPin.findViewById(field).performClick();
		CollectSinglePin pinScreen = Host.next(resetPin);
		Host.typePin(pinScreen, pin);
		Host.deliverResult(resetPin, pinScreen);
	}

	private void logIn(String id, String pin, String mail) {
		((EditText) screen.findViewById(R.id.txt_pharmacy_id_existing_user)).setText(id);
		// The PIN field is clicked, not typed into, and the PIN reaches EnterPharmacyId only when
		// Host hands back CollectSinglePin's result.
		screen.findViewById(R.id.txt_pin_existing_user).performClick();
		CollectSinglePin pinScreen = Host.next(screen);
		Host.typePin(pinScreen, pin);
		Host.deliverResult(screen, pinScreen);
		((EditText) screen.findViewById(R.id.txt_pharmacy_email)).setText(mail);
		screen.findViewById(R.id.btn_continue).performClick();
	}

	private static void assertNotLoggedInYourDetails(Intent intent) {
		assertEquals(YourDetails.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(BaseFragmentActivity.NOT_LOGGED_IN, false));
	}
}
