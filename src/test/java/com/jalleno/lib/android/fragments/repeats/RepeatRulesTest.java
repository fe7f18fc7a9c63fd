/*
 * Checks the rules behind the order screens from a common start: before opens the patient's
 * history and taps add new repeat, so NewOrderFragment is shown and the drugs DB is in place.
 * drugMatching runs Utils.matchDrug against DrugsTableUtils cursors, quantityAndNameChecks drives
 * AddDrugFragment's validation, and statusRules pushes OrderDetailsFragment for each status and
 * reads which buttons are visible. The repeat helper builds Repeat objects through Gson from the
 * same field names the server's JSON uses.
 */
package com.jalleno.lib.android.fragments.repeats;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.activities.NavigationActivity;
import com.jalleno.lib.android.database.DrugsTableUtils;
import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the order jobs rest on: drug matching, the quantity check, and what each order status allows. */
@RunWith(RobolectricTestRunner.class)
public class RepeatRulesTest {

	/**
	 * One controller per test, created in openNewOrder and destroyed in close.
	 */
	private ActivityController<NavigationActivity> controller;
	private NavigationActivity screen;

	@Before
	public void openNewOrder() {
		Host.startServers();
		controller = OrdersHost.open(OrdersHost.ANNA, "1234", "APPROVED");
		screen = controller.get();
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof OrderRepeatsFragment);
		screen.findViewById(R.id.btn_add_new_repeat).performClick();
		// Waiting for NewOrderFragment means the drugs DB has been fetched before any test queries
		// it.
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof NewOrderFragment);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	/** Utils.matchDrug: the whole trimmed full name must equal a row's; a match fills in the codes. */
	@Test
	public void drugMatching() {
		// Surrounding spaces are kept in the name to show that matching trims them.
		Repeat exact = repeat(" Amoxicillin 500mg capsules 21 ", null);
		assertTrue(Utils.matchDrug(exact, DrugsTableUtils.getMatchingDrugsCursor(screen, exact.getDrugName())));
		assertEquals("D0003", exact.getDrug().getCode());
		assertEquals("capsules", exact.getDrug().getForm());
		assertEquals("320000003", exact.getDrug().getVmp());

		Repeat part = repeat("Amoxicillin 500mg", null);
		Cursor rows = DrugsTableUtils.getMatchingDrugsCursor(screen, part.getDrugName());
		assertTrue("the search finds the drug", rows.moveToFirst());
		// The cursor stands on a row of that drug, yet a partial name does not match, and no drug
		// is attached.
		assertFalse(Utils.matchDrug(part, rows));
		assertNull(part.getDrug());

		assertFalse(Utils.matchDrug(repeat("Unknowncillin 1mg tablets 1", null), DrugsTableUtils.getMatchingDrugsCursor(screen, "Unknowncillin")));
		// A null cursor gives false.
		assertFalse(Utils.matchDrug(exact, null));
	}

	/** AddDrugFragment: quantity 1..9999 only, and the name must be one of the suggestions. */
	@Test
	public void quantityAndNameChecks() {
		Host.tapActionBar(screen, R.id.menu_item_add_item);
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof AddDrugFragment);
		OrdersHost.pickDrug(screen, "ibupro", "Ibuprofen 200mg tablets 24");
		EditText quantity = screen.findViewById(R.id.txt_quantity);
		View add = screen.findViewById(R.id.btn_place_order);
		// "0" is below 1, "10000" above 9999, and "" is empty; each must disable Add.
		for (String refused : new String[] {"0", "10000", ""}) {
			quantity.setText(refused);
			assertFalse(refused, add.isEnabled());
		}
		// With the empty quantity still in place the click reaches the check, which puts the error
		// on the field.
		add.performClick();
		assertEquals("Please enter a valid quantity", String.valueOf(quantity.getError()));
		quantity.setText("9999");
		assertTrue(add.isEnabled());

		EditText name = screen.findViewById(R.id.txt_select_drug);
		// A name that is not among the suggestions: Add clears the field, sets the error and stays
		// on AddDrugFragment.
		name.setText("Ibuprofen 200mg tablets 99");
		add.performClick();
		assertEquals("", name.getText().toString());
		assertEquals("Please choose a drug from the list", String.valueOf(name.getError()));
		assertTrue(OrdersHost.shown(screen) instanceof AddDrugFragment);
	}

	/** OrderDetailsFragment: submitted/acknowledged can be cancelled, finished ones reordered, others neither. */
	@Test
	public void statusRules() {
		// Upper-case ACKNOWLEDGED shows cancel too, so the status is compared regardless of case;
		// "ready" shows neither button.
		String[][] cases = {{"submitted", "cancel"}, {"ACKNOWLEDGED", "cancel"}, {"collected", "reorder"}, {"delivered", "reorder"},
				{"cancelled", "reorder"}, {"archive", "reorder"}, {"ready", ""}};
		for (String[] c : cases) {
			// Each case pushes its details onto the new order screen and pops back, so every case
			// starts from the same state.
			screen.pushFragment(OrderDetailsFragment.newInstance(null, repeat("Amoxicillin 500mg capsules 21", c[0])));
			Host.idleUntil(() -> OrdersHost.shown(screen) instanceof OrderDetailsFragment);
			assertEquals(c[0], "cancel".equals(c[1]), screen.findViewById(R.id.btn_cancel_order).getVisibility() == View.VISIBLE);
			assertEquals(c[0], "reorder".equals(c[1]), screen.findViewById(R.id.btn_reorder).getVisibility() == View.VISIBLE);
			screen.popFragment();
			Host.idleUntil(() -> OrdersHost.shown(screen) instanceof NewOrderFragment);
		}
	}

	/** A repeat as getAllOrders/ delivers one. */
	private static Repeat repeat(String drugName, String status) {
		// The id and quantity are fixed at 1; a null status is added as a JSON null.
		JsonObject json = new JsonObject();
		json.addProperty("id", 1);
		json.addProperty("drugname", drugName);
		json.addProperty("quantity", 1);
		json.addProperty("status", status);
		return new Gson().fromJson(json, Repeat.class);
	}
}
