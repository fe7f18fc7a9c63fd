/*
 * Drives NavigationActivity under Robolectric, one tab per test, with a stack of fragments per
 * tab. open starts the activity on a tab through the "selectedIndex" extra and keeps its
 * controller, so close can take it down after the test. Each helper clicks a view and then idles
 * the main looper, so the fragment transactions posted by the click have run before top reads
 * R.id.fragment_container. editFirstReminder and setTime build the state the back test needs: an
 * EditReminderFragment for the first reminder, with its time changed through the TimePickerDialog.
 */
package com.jalleno.lib.android.activities;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.fragments.conditions.ConditionsFragment;
import com.jalleno.lib.android.fragments.reminder.EditReminderFragment;
import com.jalleno.lib.android.fragments.reminder.PillsReminderFragment;
import com.jalleno.lib.android.models.general.Reminder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NavigationActivity's rules: a stack per tab, back through the fragments, dialog clicks as DialogEvents. */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

	/**
	 * Set only by open, and close uses it, so every test here must call open.
	 */
	private ActivityController<NavigationActivity> controller;

	@Before
	public void servers() {
		Host.startServers();
	}

	/** The event bus outlives a test: its screen must stop listening, as a closed screen does. */
	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	/** Switching tabs keeps each tab's stack; choosing the shown tab changes nothing. */
	@Test
	public void tabsKeepTheirStacks() {
		// Tab 2 shows the reminders list that editFirstReminder looks up by R.id.list_reminders.
		NavigationActivity flow = open(2);
		Fragment edit = editFirstReminder(flow);

		flow.findViewById(R.id.view_navigation_condition_leaflets).performClick();
		// The tab switch is posted, so idling runs it before top reads the container.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment conditions = top(flow);
		assertTrue(conditions instanceof ConditionsFragment);
		// The hidden tab's fragment is detached, not removed, so the same instance can come back
		// when its tab is chosen again.
		assertTrue(edit.isDetached());
		// A second click on the tab already shown must leave the same fragment on top.
		flow.findViewById(R.id.view_navigation_condition_leaflets).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(conditions, top(flow));

		// Going back to the reminders tab restores the top of that tab's stack, the edit screen,
		// not the list at its root.
		flow.findViewById(R.id.view_navigation_pills_reminder).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(edit, top(flow));
		assertTrue(conditions.isDetached());
	}

	/** Back asks a fragment with its own back handling (its dialog's Yes and No reach it), pops, and leaves on a root. */
	@Test
	public void backPopsThenLeaves() {
		NavigationActivity flow = open(2);
		editFirstReminder(flow);
		// Changing the time marks the reminder as modified, so back prompts before it pops.
		setTime(flow, 10, 15);
		flow.onBackPressed();
		// Yes saves the change, pops to the list, and the first reminder now has hour 10.
		assertEquals("The reminder has been modified. Save the changes?", Host.answerDialog(flow, true));
		assertTrue(top(flow) instanceof PillsReminderFragment);
		assertEquals(10, firstReminder(flow).getHour());

		editFirstReminder(flow);
		setTime(flow, 11, 45);
		flow.onBackPressed();
		// No discards 11:45, so the list still shows hour 10.
		Host.answerDialog(flow, false);
		assertTrue(top(flow) instanceof PillsReminderFragment);
		assertEquals(10, firstReminder(flow).getHour());

		// The list is the root of its tab, so the next back finishes the activity instead of
		// popping.
		assertFalse(flow.isFinishing());
		flow.onBackPressed();
		assertTrue(flow.isFinishing());
	}

	private NavigationActivity open(int tab) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class);
		intent.putExtra("selectedIndex", tab);
		// setup takes the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
		NavigationActivity flow = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		return flow;
	}

	private static Fragment editFirstReminder(NavigationActivity flow) {
		ListView list = flow.findViewById(R.id.list_reminders);
		// Clicks position 0 with its first child view, as a tap on the first row would.
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment edit = top(flow);
		assertTrue(edit instanceof EditReminderFragment);
		return edit;
	}

	private static Reminder firstReminder(NavigationActivity flow) {
		// Reads the adapter's item, so the hour is whatever the list holds after the pop.
		return (Reminder) ((ListView) flow.findViewById(R.id.list_reminders)).getItemAtPosition(0);
	}

	private static void setTime(NavigationActivity flow, int hour, int minute) {
		flow.findViewById(R.id.reminder_time_container).performClick();
		// The click shows a TimePickerDialog, and getLatestDialog returns the dialog shown most
		// recently.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		// The positive button delivers the picked time to the dialog's listener, and idling lets
		// the updates that follow run.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment top(NavigationActivity flow) {
		// The fragment now in the container, which is the top of the shown tab's stack.
		return flow.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}
}
