/*
 * Drives the repeat orders screens end to end: each test opens NavigationActivity through
 * OrdersHost.open for a logged-in patient, waits with Host.idleUntil until the shown fragment or
 * the history rows reach the expected state, then acts through views, menu items and dialogs. Host
 * starts the servers before each test, and every controller is kept in `opened` so close can tear
 * it down. The rows helper flattens the history ListView into strings, so ordering and status
 * checks compare plain lists. sendOrder and Host.admin place and change orders on the server
 * before a screen opens, for patients created fresh so other tests' orders don't mix in.
 */
package com.jalleno.lib.android.fragments.repeats;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.activities.NavigationActivity;
import com.jalleno.lib.android.activities.NewRepeatSummary;
import com.jalleno.lib.android.adapters.RepeatsAdapter;
import com.jalleno.lib.android.database.DrugsTableUtils;
import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21-J24, J26 and NewRepeatSummary, from Home's repeat orders tile, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RepeatOrdersTest {

	/**
	 * Controllers a test builds without the open helper must be added here by hand, as
	 * recreatedWhileCheckingDetails and newRepeatSummaryOpensNewOrder do, or close never destroys
	 * them.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void servers() {
		// Runs before every test, so each test's first request finds the servers up.
		Host.startServers();
	}

	@After
	public void close() {
		for (ActivityController<?> controller : opened) {
			// The teardown steps go in lifecycle order, so each activity is paused before it is
			// stopped and stopped before it is destroyed.
			controller.pause().stop().destroy();
		}
	}

	/** J21: an APPROVED patient gets the order history, a CONFIRMED one the waiting screen. */
	@Test
	public void entryByStatus() {
		final NavigationActivity anna = open(OrdersHost.ANNA, "1234", "APPROVED");
		Host.idleUntil(() -> OrdersHost.shown(anna) instanceof OrderRepeatsFragment);

		// A second activity is logged in with CONFIRMED; the stored status alone decides that it
		// routes to the waiting fragment instead of the history.
		final NavigationActivity ben = open("ben.jones@example.com", "1111", "CONFIRMED");
		Host.idleUntil(() -> OrdersHost.shown(ben) instanceof UserWaitingForApprovalFragment);
		assertTrue(Host.texts(ben).contains("Waiting for approval"));
	}

	/** J22: anna's orders newest first under day headers, pharmacy spinner, refresh, and the cached list offline. */
	@Test
	public void historyNewestFirstRefreshAndOffline() {
		final NavigationActivity screen = open(OrdersHost.ANNA, "1234", "APPROVED");
		// The history loads asynchronously; rows stays empty until OrderRepeatsFragment is shown
		// and its adapter has items.
		Host.idleUntil(() -> rows(screen).size() > 0);
		List<String> rows = rows(screen);
		// Row 0 is a day header, so the newest order sits at index 1.
		assertEquals("#", rows.get(0));
		assertEquals("Amlodipine 5mg tablets 28 submitted", rows.get(1));
		// The "+ 1" demands at least one row between the two orders: with the first at index 1,
		// the second must be at index 3 or later.
		assertTrue(rows.indexOf("Salbutamol 100micrograms/dose inhaler 200 dose acknowledged") > rows.indexOf("Amlodipine 5mg tablets 28 submitted") + 1);
		assertTrue(rows.indexOf("Atorvastatin 20mg tablets 28 collected") > rows.indexOf("Salbutamol 100micrograms/dose inhaler 200 dose acknowledged") + 1);
		Spinner spinner = screen.findViewById(R.id.spin_pharmacy);
		assertTrue(spinner.getSelectedItem().toString().startsWith("High Street Pharmacy"));

		ListView list = screen.findViewById(R.id.list_repeats);
		// A refresh shows up as a new adapter object on the ListView, so the old one is kept for
		// an identity comparison.
		Object before = list.getAdapter();
		shadowOf(screen).clickMenuItem(R.id.menu_item_refresh_element);
		Host.idleUntil(() -> list.getAdapter() != before && rows(screen).size() > 0);

		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network becomes a Wi-Fi entry that is available but not connected, and the
		// next refresh takes the offline path.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, false));
		Object online = list.getAdapter();
		shadowOf(screen).clickMenuItem(R.id.menu_item_refresh_element);
		Host.idleUntil(() -> list.getAdapter() != online && rows(screen).size() > 0);
		assertEquals("Repeat history (offline)", ((TextView) screen.findViewById(R.id.txt_repeat_history)).getText().toString());
		// The rows read offline must equal, element by element, the rows captured while online.
		assertEquals(rows, rows(screen));
	}

	/** J21: the activity recreated (rotated) while the patient's details are checked: the new one goes on to the history. */
	@Test
	public void recreatedWhileCheckingDetails() {
		// AsyncTasks submitted while opening and recreating are collected here instead of running,
		// so the details check is still pending when the activity is rebuilt.
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<NavigationActivity> controller = OrdersHost.open(OrdersHost.ANNA, "1234", "APPROVED");
		opened.add(controller);
		// recreate replaces the activity; only the new instance is kept, and the old one no longer
		// receives the held tasks' results.
		final NavigationActivity screen = controller.recreate().get();
		// The real executor comes back before the held tasks are replayed on it, so any task they
		// start runs normally too.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof OrderRepeatsFragment);
	}

	/** J22: a pharmacy group without its repeats list (here the cached answer read offline) shows an empty list. */
	@Test
	public void groupWithoutRepeats() {
		final NavigationActivity screen = open(OrdersHost.ANNA, "1234", "APPROVED");
		Host.idleUntil(() -> rows(screen).size() > 0);
		// The cached answer is overwritten before going offline: one group with a pharmacy id and
		// name but no repeats array, which the offline refresh must turn into an empty list.
		PreferencesUtils.saveRepeats(screen, "{\"status\":1,\"payload\":{\"prescriptions\":[{\"pharmacyid\":\"MXHSP001\",\"pharmacyname\":\"High Street Pharmacy\"}]}}");
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, false));
		ListView list = screen.findViewById(R.id.list_repeats);
		Object before = list.getAdapter();
		shadowOf(screen).clickMenuItem(R.id.menu_item_refresh_element);
		// Only the adapter change is awaited here, since the expected row count is zero.
		Host.idleUntil(() -> list.getAdapter() != before);
		assertEquals(0, list.getAdapter().getCount());
	}

	/** J22: long-press selection removes only finished orders (removeOrder/). */
	@Test
	public void removeFinishedOrder() throws Exception {
		// A fresh patient keeps the exact row counts below free of other tests' orders.
		String mail = OrdersHost.newApprovedPatient("2468");
		// The returned server id lets the admin call mark this one order as collected.
		long collected = sendOrder(mail, "2468", "Ibuprofen 200mg tablets 24", "D0002");
		sendOrder(mail, "2468", "Paracetamol 500mg tablets 32", "D0001");
		Host.admin("/order/status?id=" + collected + "&status=collected");

		final NavigationActivity screen = open(mail, "2468", "APPROVED");
		// Three rows: one day header and the two orders.
		Host.idleUntil(() -> rows(screen).size() == 3);
		ListView list = screen.findViewById(R.id.list_repeats);
		// checked counts the Repeat flags, not the ListView's check state, so checking the
		// submitted row must leave the count at zero.
		list.setItemChecked(rows(screen).indexOf("Paracetamol 500mg tablets 32 submitted"), true);
		assertEquals("an unfinished order is not selected", 0, checked(screen));
		list.setItemChecked(rows(screen).indexOf("Ibuprofen 200mg tablets 24 collected"), true);
		assertEquals(1, checked(screen));
		screen.findViewById(R.id.menu_item_remove_order).performClick();
		// answerDialog answers yes and returns the dialog's message for comparison.
		assertEquals("Do you really want to remove the selected order?", Host.answerDialog(screen, true));
		Host.idleUntil(() -> "The selected orders have been removed.".equals(Host.dialog(screen)));
		// Only the submitted order remains, under its one header.
		assertEquals(Arrays.asList("#", "Paracetamol 500mg tablets 32 submitted"), rows(screen));
	}

	/** J23 (with J26): add two drugs from the downloaded DB, edit one, remove one, confirm and send; history shows it. */
	@Test
	public void newOrderSent() throws Exception {
		String mail = OrdersHost.newApprovedPatient("1357");
		final NavigationActivity screen = open(mail, "1357", "APPROVED");
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof OrderRepeatsFragment);
		screen.findViewById(R.id.btn_add_new_repeat).performClick();
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof NewOrderFragment);

		// The second line is added with an empty reason.
		addDrug(screen, "parac", "Paracetamol 500mg tablets 32", "2", "Pain");
		addDrug(screen, "ibupro", "Ibuprofen 200mg tablets 24", "1", "");
		ListView lines = screen.findViewById(R.id.list_repeats);
		assertEquals(2, lines.getAdapter().getCount());

		lines.performItemClick(null, 0, 0);
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof AddDrugFragment);
		assertEquals("Paracetamol 500mg tablets 32", ((TextView) screen.findViewById(R.id.txt_select_drug)).getText().toString());
		((TextView) screen.findViewById(R.id.txt_quantity)).setText("3");
		screen.findViewById(R.id.btn_place_order).performClick();
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof NewOrderFragment);
		ListView edited = screen.findViewById(R.id.list_repeats);
		// The edited quantity 3 replaces the 2 entered before on the same line, read back from the
		// Repeat at position 0.
		assertEquals(3, ((Repeat) edited.getAdapter().getItem(0)).getQuantity());

		// The second line, ibuprofen, is checked for removal, taking the count from 2 to 1.
		edited.setItemChecked(1, true);
		screen.findViewById(R.id.menu_item_remove_repeat).performClick();
		Host.answerDialog(screen, true);
		// The count is read right after the answer with no idle wait, so the removal happens
		// within the dialog's handling.
		assertEquals(1, edited.getAdapter().getCount());

		screen.findViewById(R.id.btnNext).performClick();
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof OrderConfirmationFragment);
		assertTrue(Host.texts(screen).contains("High Street Pharmacy"));
		screen.findViewById(R.id.btn_send).performClick();
		// The first dialog with a positive button is the send confirmation; clicking it sends the
		// order.
		Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
		// The latest dialog having a message view marks the result dialog that replaces the
		// confirmation.
		Host.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
		Dialog result = ShadowDialog.getLatestDialog();
		assertEquals("Your repeat order has been sent successfully.", ((TextView) result.findViewById(R.id.message)).getText().toString());
		result.findViewById(R.id.btnPositive).performClick();
		// Two rows: a header and the sent paracetamol line; the removed ibuprofen line was never
		// sent.
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof OrderRepeatsFragment && rows(screen).size() == 2);
		assertEquals(Arrays.asList("#", "Paracetamol 500mg tablets 32 submitted"), rows(screen));
	}

	/** J23: back on a new order with a line asks first; yes leaves it for the history. */
	@Test
	public void leavingUnfinishedOrder() {
		final NavigationActivity screen = open(OrdersHost.ANNA, "1234", "APPROVED");
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof OrderRepeatsFragment);
		screen.findViewById(R.id.btn_add_new_repeat).performClick();
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof NewOrderFragment);
		addDrug(screen, "parac", "Paracetamol 500mg tablets 32", "2", "Pain");
		screen.onBackPressed();
		// The yes answer takes effect at once: the history is checked without idling.
		assertEquals(screen.getString(R.string.order_not_finished), Host.answerDialog(screen, true));
		assertTrue(OrdersHost.shown(screen) instanceof OrderRepeatsFragment);
	}

	/** J24: cancel a submitted order (setOrderStatus/), reorder a finished one (sendOrder/). */
	@Test
	public void orderDetailsCancelAndReorder() throws Exception {
		String mail = OrdersHost.newApprovedPatient("9753");
		// This order is set to delivered so it can be reordered; the second stays submitted so it
		// can be cancelled.
		long finished = sendOrder(mail, "9753", "Amoxicillin 500mg capsules 21", "D0003");
		sendOrder(mail, "9753", "Paracetamol 500mg tablets 32", "D0001");
		Host.admin("/order/status?id=" + finished + "&status=delivered");
		final NavigationActivity screen = open(mail, "9753", "APPROVED");
		Host.idleUntil(() -> rows(screen).size() == 3);

		ListView list = screen.findViewById(R.id.list_repeats);
		// Clicking at a row's index opens the details of that order.
		list.performItemClick(null, rows(screen).indexOf("Paracetamol 500mg tablets 32 submitted"), 0);
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof OrderDetailsFragment);
		screen.findViewById(R.id.btn_cancel_order).performClick();
		assertEquals("Do you want to cancel this order?", Host.answerDialog(screen, true));
		// Both conditions are waited for, as the history can show before it holds the new
		// cancelled status.
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof OrderRepeatsFragment && rows(screen).contains("Paracetamol 500mg tablets 32 cancelled"));
		assertEquals("Order cancelled", ShadowToast.getTextOfLatestToast());

		ListView again = screen.findViewById(R.id.list_repeats);
		again.performItemClick(null, rows(screen).indexOf("Amoxicillin 500mg capsules 21 delivered"), 0);
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof OrderDetailsFragment);
		screen.findViewById(R.id.btn_reorder).performClick();
		// The first dialog confirms the reorder; the second answerDialog reads the result message
		// and dismisses it.
		Host.answerDialog(screen, true);
		assertEquals("Your repeat order has been sent successfully.", Host.answerDialog(screen, true));
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof OrderRepeatsFragment && rows(screen).contains("Amoxicillin 500mg capsules 21 submitted"));
	}

	/** J26: no DB -> getDrugsDB/ gives a new hash -> getDrugsFile/ is downloaded and searchable; same hash downloads nothing. */
	@Test
	public void drugsDatabaseSync() {
		final NavigationActivity screen = open(OrdersHost.ANNA, "1234", "APPROVED");
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof OrderRepeatsFragment);
		// No drugs DB location is stored yet; opening NewOrderFragment is what fetches it.
		assertNull(PreferencesUtils.getDrugDatabaseLocation(screen));
		screen.findViewById(R.id.btn_add_new_repeat).performClick();
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof NewOrderFragment);
		String location = PreferencesUtils.getDrugDatabaseLocation(screen);
		String hash = PreferencesUtils.getDrugDatabaseHash(screen);
		// Only the hash's length, 32 characters, is checked, not its value.
		assertEquals(32, hash.length());
		// A query of name fragments must find at least one row in the downloaded DB.
		assertTrue(DrugsTableUtils.getMatchingDrugsCursor(screen, "amoxi 500").moveToFirst());

		screen.onBackPressed();
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof OrderRepeatsFragment);
		screen.findViewById(R.id.btn_add_new_repeat).performClick();
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof NewOrderFragment);
		// Location and hash compare equal after reopening, so the stored DB was not replaced.
		assertEquals(location, PreferencesUtils.getDrugDatabaseLocation(screen));
		assertEquals(hash, PreferencesUtils.getDrugDatabaseHash(screen));
	}

	/** NewRepeatSummary, which only the legacy screens start, opens the new order screen and leaves when empty. */
	@Test
	public void newRepeatSummaryOpensNewOrder() {
		ActivityController<NewRepeatSummary> controller = Robolectric.buildActivity(NewRepeatSummary.class);
		// The login is stored before setup, so the activity's creation already finds the patient
		// logged in.
		OrdersHost.logIn(controller.get(), OrdersHost.ANNA, "1234", "APPROVED");
		opened.add(controller.setup());
		final NewRepeatSummary screen = controller.get();
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof NewOrderFragment);
		screen.onBackPressed();
		// Back on the empty new order screen finishes the activity itself rather than leaving a
		// fragment behind.
		Host.idleUntil(screen::isFinishing);
	}

	// ---- helpers ----

	private NavigationActivity open(String mail, String pin, String status) {
		ActivityController<NavigationActivity> controller = OrdersHost.open(mail, pin, status);
		opened.add(controller);
		return controller.get();
	}

	/** The history rows: "#" for a day header, else drug name and status. */
	private static List<String> rows(NavigationActivity screen) {
		List<String> rows = new ArrayList<>();
		// With any other fragment shown the list is empty, which callers' size checks treat as not
		// loaded yet.
		if (!(OrdersHost.shown(screen) instanceof OrderRepeatsFragment)) {
			return rows;
		}
		ListView list = screen.findViewById(R.id.list_repeats);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Repeat repeat = (Repeat) list.getAdapter().getItem(i);
			// For example an order row gives "Amlodipine 5mg tablets 28 submitted": drug name, one
			// space, status.
			rows.add(repeat.getRepeatType() == RepeatsAdapter.RepeatType.HEADER ? "#" : repeat.getDrugName() + " " + repeat.getStatus());
		}
		return rows;
	}

	/**
	 * Counts Repeat items whose own checked flag is set, which is the state the remove action
	 * reads.
	 */
	private static int checked(NavigationActivity screen) {
		ListView list = screen.findViewById(R.id.list_repeats);
		int count = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			count += ((Repeat) list.getAdapter().getItem(i)).isChecked() ? 1 : 0;
		}
		return count;
	}

	/** Add-drug menu, type, pick the suggestion, quantity, reason, Add. */
	static void addDrug(final NavigationActivity screen, String typed, String pick, String quantity, String reason) {
		Host.tapActionBar(screen, R.id.menu_item_add_item);
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof AddDrugFragment);
		// pickDrug asserts that the name field holds pick afterwards, so a missing suggestion
		// fails here.
		OrdersHost.pickDrug(screen, typed, pick);
		((TextView) screen.findViewById(R.id.txt_quantity)).setText(quantity);
		((TextView) screen.findViewById(R.id.txt_reason)).setText(reason);
		// The wait for NewOrderFragment ends only if Add accepted the quantity and name.
		screen.findViewById(R.id.btn_place_order).performClick();
		Host.idleUntil(() -> OrdersHost.shown(screen) instanceof NewOrderFragment);
	}

	/** An order sent as the app sends one (sendOrder/), made before the screen opens; returns its id. */
	static long sendOrder(String mail, String pin, String drugname, String code) throws Exception {
		// The pin travels as its SHA-256 from Utils; each call sends one prescription with
		// quantity 1 and an empty reason.
		String reply = Host.rx("sendOrder/", "{\"mail\":\"" + mail + "\",\"pin\":\"" + Utils.getSHA256FromString(pin)
				+ "\",\"pharmacyid\":\"MXHSP001\",\"prescriptions\":[{\"drugname\":\"" + drugname + "\",\"quantity\":1,\"reason\":\"\",\"code\":\"" + code + "\"}]}");
		// The first "id": number in the reply is taken; when none is found, the assertion message
		// shows the whole reply.
		Matcher m = Pattern.compile("\"id\":(\\d+)").matcher(reply);
		assertTrue(reply, m.find());
		return Long.parseLong(m.group(1));
	}
}
