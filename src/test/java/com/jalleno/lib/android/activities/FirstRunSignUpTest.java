/*
 * Builds EnterPharmacyId fresh in each test, with servers started, and walks the new-user form.
 * The id is looked up as it is typed. Each PIN field opens a CollectSinglePin screen whose result
 * is delivered back, and Continue stays disabled until both PINs are in. The second test checks
 * the keypad's own refusals.
 */
package com.jalleno.lib.android.activities;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J1 (new user on EnterPharmacyId's overriden fragment) and J3 (CollectSinglePin). */
@RunWith(RobolectricTestRunner.class)
public class FirstRunSignUpTest {

	@Before
	public void servers() {
		Host.startServers();
	}

	/** Live lookup (unknown id, then a pharmacy), PIN and confirm, Continue stores all and opens YourDetails. */
	@Test
	public void newUserSignsUp() {
		final EnterPharmacyId screen = Robolectric.buildActivity(EnterPharmacyId.class).setup().get();
		EditText id = screen.findViewById(R.id.txt_pharmacy_id_new_user);
		final TextView details = screen.findViewById(R.id.txt_pharmacy_details);
		final TextView name = screen.findViewById(R.id.txt_pharmacy_name);
		Button next = screen.findViewById(R.id.btn_continue);

		id.setText("ZZZ999");
		// The lookup is asynchronous, so the wait is on the text quoting the prefixed id MXZZZ999
		// and not on any change, which could be an earlier state.
		Host.idleUntil(() -> details.getText().toString().contains("MXZZZ999"));
		assertEquals("There is no pharmacy with the ID MXZZZ999.", details.getText().toString());

		id.setText("RVP002");
		// A known id fills the name and address views; a non-empty name marks the lookup as done.
		Host.idleUntil(() -> name.getText().length() > 0);
		assertEquals("Riverside Pharmacy", name.getText().toString());
		assertTrue(((TextView) screen.findViewById(R.id.txt_address)).getText().toString().contains("Leeds"));
		assertFalse("Continue needs both PINs", next.isEnabled());

		screen.findViewById(R.id.txt_pin_new_user).performClick();
		CollectSinglePin pin = Host.next(screen);
		Host.typePin(pin, "2580");
		Host.deliverResult(screen, pin);
		screen.findViewById(R.id.txt_confirm_pin_new_user).performClick();
		CollectSinglePin confirm = Host.next(screen);
		Host.typePin(confirm, "2580");
		Host.deliverResult(screen, confirm);
		assertTrue(next.isEnabled());

		// Continue finishes EnterPharmacyId and opens YourDetails flagged not logged in, with
		// status REGISTERED stored.
		next.performClick();
		Host.idleUntil(screen::isFinishing);
		YourDetails yourDetails = Host.next(screen);
		assertTrue(yourDetails.getIntent().getBooleanExtra("notLoggedIn", false));
		// SHA-256 of "2580", never the PIN itself
		assertEquals("ed946f65d2c785d90e827c5ffd879ce3b49c68d4c88013074176a7e73bc58bcf", PreferencesUtils.getPin(screen).toLowerCase());
		assertEquals("MXRVP002", PreferencesUtils.getPharmacyId(screen));
		assertEquals("REGISTERED", PreferencesUtils.getUserStatus(screen));
		assertEquals("Riverside Pharmacy", PreferencesUtils.getBranding(screen).getPharmacyName());
		// Adverts are present as soon as the screen has finished, while the drug database location
		// arrives later and is waited for.
		assertNotNull(PreferencesUtils.getAdverts(screen));
		Host.idleUntil(() -> PreferencesUtils.getDrugDatabaseLocation(screen) != null);
	}

	/** CollectSinglePin: fewer than 4 digits is refused on the keypad, a confirm PIN that differs is refused. */
	@Test
	public void pinScreenRefusesShortAndMismatchedPins() {
		EnterPharmacyId screen = Robolectric.buildActivity(EnterPharmacyId.class).setup().get();
		screen.findViewById(R.id.txt_pin_new_user).performClick();
		CollectSinglePin pin = Host.next(screen);
		// Two digits raise the 4-digit error on the hint view and keep the screen open. The two
		// clear presses then empty the keypad, so "1234" is typed from scratch.
		Host.typePin(pin, "12");
		assertEquals(pin.getString(R.string.pin_must_consist_of_4_digits), ((TextView) pin.findViewById(R.id.txt_pin_hint)).getError().toString());
		assertFalse(pin.isFinishing());
		pin.findViewById(R.id.btn_clear_digit).performClick();
		pin.findViewById(R.id.btn_clear_digit).performClick();
		Host.typePin(pin, "1234");
		Host.deliverResult(screen, pin);

		screen.findViewById(R.id.txt_confirm_pin_new_user).performClick();
		CollectSinglePin confirm = Host.next(screen);
		// A confirm PIN that differs from the first is refused with a dialog and is never
		// delivered, so Continue stays disabled.
		Host.typePin(confirm, "4321");
		assertEquals(confirm.getString(R.string.incorrect_pin), Host.answerDialog(confirm, true));
		assertFalse(confirm.isFinishing());
		assertFalse(((Button) screen.findViewById(R.id.btn_continue)).isEnabled());
	}
}
