/*
 * Robolectric tests of choosing a GP surgery during sign-up, going from YourDetails' surgery row
 * to SelectSurgery, a search, and then EnterSurgeryDetails. Each screen's result is handed back to
 * the screen that opened it. Each test starts the test servers, signs up with a pharmacy id and
 * PIN, and then drives the screens by clicks and search queries. The open and search helpers hide
 * the opening click and the wait for results.
 */
package com.jalleno.lib.android.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.models.ws.Surgery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J11 (SelectSurgery) and J12 (EnterSurgeryDetails), opened from YourDetails' surgery row. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunSurgeryTest {

	@Before
	public void servers() {
		Host.startServers();
	}

	/** The pharmacy's own surgeries are searched; the one chosen is shown locked and comes back to YourDetails. */
	@Test
	public void pharmacySurgeryIsChosen() {
		YourDetails details = Host.signUp("HSP001", "4826");
		SelectSurgery select = open(details);
		search(select, "Lupus");
		ListView list = select.findViewById(R.id.list_surgeries);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		EnterSurgeryDetails surgery = Host.next(select);
		assertEquals("Pimlico Health Practice", text(surgery, R.id.txtSurgeryName));
		// The name comes from the chosen list entry, so the field is disabled and cannot be
		// edited.
		assertFalse(surgery.findViewById(R.id.txtSurgeryName).isEnabled());
		surgery.findViewById(R.id.btnConfirm).performClick();
		// Results are passed back innermost first: EnterSurgeryDetails to SelectSurgery, which
		// then finishes, and only after that SelectSurgery to YourDetails.
		Host.deliverResult(select, surgery);
		assertTrue(select.isFinishing());
		Host.deliverResult(details, select);
		assertEquals("Pimlico Health Practice", text(details, R.id.txtSurgeryTextView));
	}

	/** Without pharmacy surgeries (England) the NHS feed is searched by name, or by postcode within the distance. */
	@Test
	public void nhsFeedIsSearchedByNameAndPostcode() {
		YourDetails details = Host.signUp("RVP002", "4826");
		SelectSurgery select = open(details);
		ListView list = select.findViewById(R.id.list_surgeries);
		search(select, "Soho");
		assertEquals("Soho Family Practice", ((Surgery) list.getAdapter().getItem(0)).getName());
		// A search by name hides the distance controls; the postcode search below shows them.
		assertEquals(View.GONE, select.findViewById(R.id.distLayout).getVisibility());

		search(select, "LS1 4AP");
		assertEquals(View.VISIBLE, select.findViewById(R.id.distLayout).getVisibility());
		// Every result of the postcode search, not just the first, must lie in an LS postcode
		// area.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			assertTrue(((Surgery) list.getAdapter().getItem(i)).getPostcode().startsWith("LS"));
		}
		list.performItemClick(null, 0, 0);
		EnterSurgeryDetails surgery = Host.next(select);
		assertFalse(surgery.findViewById(R.id.txtSurgeryPostcode).isEnabled());
	}

	/** After a search that finds surgeries, a surgery can still be entered by hand: name, two address lines and postcode. */
	@Test
	public void manualSurgeryIsChecked() {
		YourDetails details = Host.signUp("RVP002", "4826");
		SelectSurgery select = open(details);
		search(select, "Soho");
		assertTrue(select.findViewById(R.id.btnEnterManuallly).isShown());
		select.findViewById(R.id.btnEnterManuallly).performClick();
		EnterSurgeryDetails surgery = Host.next(select);
		assertEquals(View.GONE, surgery.findViewById(R.id.txtSurgeryAddressLine3).getVisibility());
		Host.setText(surgery, R.id.txtSurgeryName, "Park Surgery");
		Host.setText(surgery, R.id.txtSurgeryAddressLine1, "2 Park Row");
		surgery.findViewById(R.id.btnConfirm).performClick();
		assertEquals(surgery.getString(R.string.enter_surgery_details_confirm_alert), Host.answerDialog(surgery, true));
		assertEquals(surgery.getString(R.string.error_required),
				((TextView) surgery.findViewById(R.id.txtSurgeryAddressLine2)).getError().toString());
		assertFalse(surgery.isFinishing());
	}

	/**
	 * Taps the surgery row on YourDetails and returns the SelectSurgery it starts.
	 */
	private static SelectSurgery open(YourDetails details) {
		details.findViewById(R.id.layout_surgery).performClick();
		return Host.next(details);
	}

	/**
	 * Submits the query and waits until the list has a different adapter with at least one item.
	 * Comparing with the adapter held before the query keeps an old result list from ending the
	 * wait, so this helper fits only queries that find something.
	 */
	private static void search(final SelectSurgery select, String query) {
		final ListView list = select.findViewById(R.id.list_surgeries);
		final android.widget.ListAdapter before = list.getAdapter();
		select.searchView.setQuery(query, true);
		Host.idleUntil(() -> list.getAdapter() != before && list.getAdapter().getCount() > 0);
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
