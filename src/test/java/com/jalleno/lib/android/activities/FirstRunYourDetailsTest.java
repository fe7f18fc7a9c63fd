/*
 * Robolectric tests of the details form a new user fills before registering: how it is submitted,
 * validated and restored. The tests reach YourDetails through Host.signUp. assertError presses
 * Continue and reads the error on one field, so each call runs the checks again on whatever has
 * been entered so far. recreate imitates a rotation by saving the screen's state and building a
 * new screen with it.
 */
package com.jalleno.lib.android.activities;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J10: a new user's details on YourDetails, sent with sendNomination/. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunYourDetailsTest {

	@Before
	public void servers() {
		Host.startServers();
	}

	/** Good details are sent; the user is registered and goes on to verification. */
	@Test
	public void detailsAreSentAndLeadToVerification() throws Exception {
		YourDetails details = Host.signUp("HSP001", "1357");
		String email = "new" + System.nanoTime() + "@example.com";
		Host.fillDetails(details, email, false);
		details.findViewById(R.id.btnContinue).performClick();
		assertEquals(details.getString(R.string.details_submitted), Host.answerDialog(details, true));
		assertTrue(Host.next(details) instanceof EnterVerificationCode);
		// After a successful send, the address, the granted nomination and the REGISTERED status
		// are kept in preferences, and an SMS code has been issued.
		assertEquals(email, PreferencesUtils.getEmail(details));
		assertTrue(PreferencesUtils.isNominationGranted(details));
		assertEquals("REGISTERED", PreferencesUtils.getUserStatus(details));
		assertTrue(Host.admin("/codes?mail=" + email).contains("\"kind\":\"sms\""));
	}

	/** An email that already has an account gets the server's 302: the app says so and forgets the email. */
	@Test
	public void secondRegistrationWithSameEmailIsRefused() {
		YourDetails details = Host.signUp("RVP002", "2468");
		Host.fillDetails(details, "ben.jones@example.com", true);
		details.findViewById(R.id.btnContinue).performClick();
		assertEquals(details.getString(R.string.user_with_this_email_already_exists), Host.answerDialog(details, true));
		// The refusal also leaves the address unsaved and the nomination not granted.
		assertNull(PreferencesUtils.getEmail(details));
		assertFalse(PreferencesUtils.isNominationGranted(details));
	}

	/** Each check in order refuses bad input with its message on its field; nothing is sent. */
	@Test
	public void checksRefuseBadInput() {
		YourDetails d = Host.signUp("RVP002", "1111");
		String required = d.getString(R.string.error_required);
		String wrongFormat = d.getString(R.string.error_wrong_format);

		// The checks run in a fixed order and the first failing one is the error shown, so each
		// step fills the field just checked before the next assert can reach its own field.
		assertError(d, R.id.txtFirstName, required);
		Host.setText(d, R.id.txtFirstName, "Jane");
		assertError(d, R.id.txtLastName, required);
		Host.setText(d, R.id.txtLastName, "Doe");
		Host.setText(d, R.id.txtAddressLine1, "1 Park Row");
		Host.setText(d, R.id.txtAddressLine2, " ");
		assertError(d, R.id.txtAddressLine2, required);
		Host.setText(d, R.id.txtAddressLine2, "Leeds");
		// A postcode of the wrong shape is refused; the lower-case one that follows passes.
		Host.setText(d, R.id.txtPostcode, "LEEDS 1");
		assertError(d, R.id.txtPostcode, wrongFormat);
		Host.setText(d, R.id.txtPostcode, "ls1 5hd");
		assertError(d, R.id.txtDateOfBirth, required);
		// A birth date in the future is refused with its own message.
		Host.setBirthDate(d, 2100, 0, 1);
		assertError(d, R.id.txtDateOfBirth, d.getString(R.string.wrong_date_of_birth));
		Host.setBirthDate(d, 1980, 4, 12);
		// A nine-digit NHS number is refused, but an empty one passes, so the field is optional.
		Host.setText(d, R.id.txtNhsNumber, "943476591");
		assertError(d, R.id.txtNhsNumber, d.getString(R.string.error_invalid_nhs));
		Host.setText(d, R.id.txtNhsNumber, "");
		assertError(d, R.id.txtMobile, required);
		Host.setText(d, R.id.txtMobile, "07700900123");
		Host.setText(d, R.id.txtEmail, "jane.doe@");
		assertError(d, R.id.txtEmail, wrongFormat);
		Host.setText(d, R.id.txtEmail, "jane.doe@example.com");
		assertError(d, R.id.txtSurgeryTextView, required);
		// fillDetails completes the remaining fields; the licence box is then unchecked and the
		// confirmation address changed, to reach the last two checks.
		Host.fillDetails(d, "jane.doe@example.com", false);
		((CheckBox) d.findViewById(R.id.checkAccepted)).setChecked(false);
		Host.setText(d, R.id.txtConfirmEmail, "jane.roe@example.com");
		assertError(d, R.id.txtConfirmEmail, d.getString(R.string.email_addresses_do_not_match));
		// Differing only in letter case, the confirmation still matches, so the next refusal is
		// the unaccepted licence.
		Host.setText(d, R.id.txtConfirmEmail, "JANE.DOE@example.com");
		assertError(d, R.id.txt_licence_accepted, d.getString(R.string.accept_license));
		// No dialog means the details were never submitted.
		assertNull(Host.dialog(d));
	}

	/** A picked birth date, one before 1970 too, survives recreation; with none picked, none is shown (not today). */
	@Test
	public void birthDateSurvivesRecreation() {
		YourDetails details = recreate(Host.signUp("RVP002", "2580"));
		assertEquals("", text(details, R.id.txtDateOfBirth));
		Host.setBirthDate(details, 1960, 0, 15);
		// The month given to setBirthDate is zero-based: 0 shows as 01, so 1960, 0, 15 reads
		// 15/01/1960, a date before 1970.
		assertEquals("15/01/1960", text(recreate(details), R.id.txtDateOfBirth));
	}

	/** A female patient's details from the server check Female (none checked is sent as male). */
	@Test
	public void storedGenderIsShown() throws Exception {
		String mail = "fiona" + System.nanoTime() + "@example.com";
		// The patient is registered directly through the sendNomination/ endpoint, with the PIN
		// sent as its SHA-256 and sex 0. It is then approved through the admin endpoint, so the
		// app can sign in as an approved user.
		Host.rx("sendNomination/", "{\"mail\":\"" + mail + "\",\"pin\":\"" + Utils.getSHA256FromString("5555")
				+ "\",\"pharmacyid\":\"MXHSP001\",\"mode\":\"new\",\"forename\":\"Fiona\",\"surname\":\"Reid\",\"sex\":0,"
				+ "\"phone\":\"07700900010\",\"country\":\"England\",\"birthdate\":\"01/01/1980\",\"verifyby\":\"sms\"}");
		Host.admin("/patient/approve?mail=" + mail);
		Home home = HomeTest.signedIn("MXHSP001", mail, "5555");
		((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.your_details, 0);
		final YourDetails details = Host.next(home);
		// The screen fills itself from the server's answer, so the test waits for the first name
		// before checking the radio button.
		Host.idleUntil(() -> "Fiona".equals(text(details, R.id.txtFirstName)));
		assertTrue(((RadioButton) details.findViewById(R.id.btnFemale)).isChecked());
	}

	/** The screen saved and made again, as on rotation. */
	private static YourDetails recreate(YourDetails details) {
		Bundle state = new Bundle();
		// The state is saved from the old screen and given to setup of a new one built with the
		// same intent.
		details.onSaveInstanceState(state);
		return Robolectric.buildActivity(YourDetails.class, details.getIntent()).setup(state).get();
	}

	private static String text(YourDetails details, int field) {
		return ((TextView) details.findViewById(field)).getText().toString();
	}

	/**
	 * Presses Continue, then compares the field's error text, treating no error as null so that a
	 * missing error fails as a plain mismatch.
	 */
	private static void assertError(YourDetails details, int field, String error) {
		details.findViewById(R.id.btnContinue).performClick();
		CharSequence shown = ((TextView) details.findViewById(field)).getError();
		assertEquals(error, shown == null ? null : shown.toString());
	}
}
