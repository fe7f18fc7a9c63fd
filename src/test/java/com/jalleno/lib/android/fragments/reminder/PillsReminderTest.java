/*
 * Exercises the pill-reminders tab of NavigationActivity: the list of default reminders,
 * EditReminderFragment with its switch, time and date pickers and drug list, adding drugs through
 * PillsReminderAddItemFragment, editing one in AddDrug, and Save. Reminders are seeded or read
 * back through PreferencesUtils, and alarms are checked on ShadowAlarmManager by the PendingIntent
 * request code, which is matched to the ReminderType ordinal. shown() idles the main looper and
 * then finds the visible fragment of a type, so each step works on the fragment that is currently
 * attached rather than an old reference.
 */
package com.jalleno.lib.android.fragments.reminder;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.activities.AddDrug;
import com.jalleno.lib.android.activities.NavigationActivity;
import com.jalleno.lib.android.models.general.Drug;
import com.jalleno.lib.android.models.general.Reminder;
import com.jalleno.lib.android.models.general.ReminderType;
import com.jalleno.lib.android.tasks.AsyncTaskListenerImpl;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.ReminderUtils;
import com.jalleno.lib.android.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: Home's pill-reminders tile (NavigationActivity tab 2), the list, a reminder's edit screen and Save. */
@RunWith(RobolectricTestRunner.class)
public class PillsReminderTest {

	/**
	 * Set by openReminders, which each test must call before using it.
	 */
	private NavigationActivity screen;

	@Before
	public void servers() {
		Host.startServers();
	}

	/** Home's pill-reminders tile: NavigationActivity.startActivity(context, 2). */
	private void openReminders() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
				.putExtra(NavigationActivity.SELECTED_INDEX, 2);
		// the window manager gives the shown window the focus (the suggestion popup needs it)
		screen = Robolectric.buildActivity(NavigationActivity.class, intent).setup().windowFocusChanged(true).get();
		// Idling runs work posted during setup before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Seven defaults; Morning: switch refused without drugs, a past time and date refused, a drug added and one removed, one edited in AddDrug, on, Save. */
	@Test
	public void reminderIsEditedAndSaved() {
		openReminders();
		Utils.getDrugsDB(screen, new AsyncTaskListenerImpl());
		// The drug database fetch ends asynchronously; the test waits until its location is
		// stored.
		Host.idleUntil(() -> PreferencesUtils.getDrugDatabaseLocation(screen) != null);
		ListView list = screen.findViewById(R.id.list_reminders);
		// There are seven default reminders; the first row reads Morning with None for its drugs.
		assertEquals(7, list.getAdapter().getCount());
		String texts = Host.texts(screen);
		assertTrue(texts, texts.startsWith("Morning\nNone\nAfternoon"));

		tapRow(list, 0);
		EditReminderFragment edit = shown(EditReminderFragment.class);
		assertEquals("Morning", screen.getSupportActionBar().getTitle().toString());
		// Switching on with no drugs is refused with a toast and leaves the switch Off.
		edit.getView().findViewById(R.id.switch_container).performClick();
		assertEquals("Please select drugs for this reminder", ShadowToast.getTextOfLatestToast());
		assertEquals("Off", text(edit, R.id.switch_text));

		// 23:59 is the latest time of day, so choosing today's date after it is not refused as
		// past.
		pickTime(edit, 23, 59);
		assertEquals("23:59", text(edit, R.id.txt_reminder_time));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(edit, yesterday);
		assertEquals("The date cannot be in the past", ShadowToast.getTextOfLatestToast());
		pickDate(edit, Calendar.getInstance());
		// At 00:00 today the time is in the past, so it is refused and 23:59 stays.
		pickTime(edit, 0, 0);
		assertEquals("The time cannot be in the past", ShadowToast.getTextOfLatestToast());
		assertEquals("23:59", text(edit, R.id.txt_reminder_time));

		addDrug(edit, "Paracetamol", "2");
		// Adding returns to the edit screen, so the fragment is looked up again each time instead
		// of reusing the old reference.
		addDrug(shown(EditReminderFragment.class), "Ibuprofen", "1");
		edit = shown(EditReminderFragment.class);
		ListView drugs = edit.getView().findViewById(R.id.list_drugs);
		assertEquals(2, drugs.getAdapter().getCount());
		// The row for the second drug is built by the adapter, and a click on its delete icon asks
		// for confirmation before removing it.
		drugs.getAdapter().getView(1, null, drugs).findViewById(R.id.img_delete_drug).performClick();
		assertEquals("Do you really want to remove the selected drugs from your reminder?", Host.answerDialog(screen, true));
		assertEquals(1, drugs.getAdapter().getCount());

		// the list's item click (keyboard, accessibility) edits the drug in AddDrug
		drugs.performItemClick(drugs.getAdapter().getView(0, null, drugs), 0, drugs.getItemIdAtPosition(0));
		final AddDrug addDrug = Host.next(screen);
		// The test waits until the drug field's suggestions adapter has entries before changing
		// the quantity.
		Host.idleUntil(() -> ((AutoCompleteTextView) addDrug.findViewById(R.id.txt_select_drug)).getAdapter().getCount() > 0);
		((EditText) addDrug.findViewById(R.id.txt_quantity)).setText("3");
		addDrug.findViewById(R.id.btn_place_order).performClick();
		assertTrue(addDrug.isFinishing());
		// AddDrug finishes, and its result is handed back to the screen, which updates the drug's
		// amount.
		Host.deliverResult(screen, addDrug);
		assertEquals(3, ((Drug) drugs.getAdapter().getItem(0)).getAmount());

		edit.getView().findViewById(R.id.switch_container).performClick();
		assertEquals("On", text(edit, R.id.switch_text));
		shadowOf(screen).clickMenuItem(R.id.menu_item_save);
		shadowOf(Looper.getMainLooper()).idle();

		shown(PillsReminderFragment.class);
		assertEquals("Reminder is on", ShadowToast.getTextOfLatestToast());
		// The first reminder is saved on at 23 with the edited drug, while the second stays off.
		Reminder saved = PreferencesUtils.getReminders(screen).get(0);
		assertTrue(saved.isOn());
		assertEquals(23, saved.getHour());
		assertEquals("Paracetamol 500mg tablets 32", saved.getDrugs().get(0).getFullName().trim());
		assertEquals(3, saved.getDrugs().get(0).getAmount());
		assertFalse(PreferencesUtils.getReminders(screen).get(1).isOn());
		texts = Host.texts(screen);
		assertTrue(texts, texts.contains("Take: 3 Paracetamol"));
	}

	/** Two reminders with drugs: saved on, each sets an exact alarm at its next time; saved off, its alarm goes. */
	@Test
	public void savingOnSetsAlarmAndOffCancelsIt() {
		// Each default reminder gets one drug, since switching on without drugs is refused.
		ArrayList<Reminder> reminders = ReminderUtils.generateDefaultReminders(RuntimeEnvironment.getApplication());
		for (Reminder reminder : reminders) {
			Drug drug = new Drug();
			drug.setFullName("Paracetamol 500mg tablets 32");
			drug.setAmount(1);
			reminder.setDrugs(new ArrayList<>(Collections.singletonList(drug)));
		}
		// The reminders are stored before the screen opens, so the list reads them.
		PreferencesUtils.saveReminders(RuntimeEnvironment.getApplication(), reminders);
		openReminders();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));

		switchAndSave(0);
		switchAndSave(4);
		assertEquals("Reminder is on", ShadowToast.getTextOfLatestToast());
		// Positions 0 and 4 give one alarm each, found below by the request codes of DAILY_MORNING
		// and WEEKLY.
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals(next(8), alarmOf(alarms, ReminderType.DAILY_MORNING).triggerAtTime);
		assertEquals(next(9), alarmOf(alarms, ReminderType.WEEKLY).triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, alarmOf(alarms, ReminderType.WEEKLY).type);

		// Toggling position 0 again switches it off and cancels its alarm, leaving only the weekly
		// one.
		switchAndSave(0);
		assertEquals("Reminder is off", ShadowToast.getTextOfLatestToast());
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(next(9), alarmOf(alarms, ReminderType.WEEKLY).triggerAtTime);
		assertFalse(PreferencesUtils.getReminders(screen).get(0).isOn());
	}

	/** Three drugs, two selected by long press and removed from the action mode: those two go, the first stays. */
	@Test
	public void selectedDrugsAreRemoved() {
		ArrayList<Reminder> reminders = ReminderUtils.generateDefaultReminders(RuntimeEnvironment.getApplication());
		ArrayList<Drug> three = new ArrayList<>();
		for (String name : new String[] {"Paracetamol", "Ibuprofen", "Aspirin"}) {
			Drug drug = new Drug();
			drug.setFullName(name);
			drug.setAmount(1);
			three.add(drug);
		}
		reminders.get(0).setDrugs(three);
		PreferencesUtils.saveReminders(RuntimeEnvironment.getApplication(), reminders);
		openReminders();
		tapRow((ListView) screen.findViewById(R.id.list_reminders), 0);
		ListView drugs = shown(EditReminderFragment.class).getView().findViewById(R.id.list_drugs);
		// Checking positions 1 and 2 selects Ibuprofen and Aspirin and leaves Paracetamol
		// unchecked.
		drugs.setItemChecked(1, true);
		drugs.setItemChecked(2, true);
		// The remove item is clicked as a view found in the activity's hierarchy.
		screen.findViewById(R.id.menu_item_remove_drug).performClick();
		assertEquals("Do you really want to remove the selected drugs from your reminder?", Host.answerDialog(screen, true));
		assertEquals(1, drugs.getAdapter().getCount());
		assertEquals("Paracetamol", ((Drug) drugs.getAdapter().getItem(0)).getFullName());
	}

	private void switchAndSave(int position) {
		tapRow((ListView) screen.findViewById(R.id.list_reminders), position);
		shown(EditReminderFragment.class).getView().findViewById(R.id.switch_container).performClick();
		// Each call toggles the switch once, so calling it twice for a position turns the reminder
		// on and then off.
		shadowOf(screen).clickMenuItem(R.id.menu_item_save);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next time the clock shows hour:00. */
	private static long next(int hour) {
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		// If hour:00 today is not after now, the next one is tomorrow; at 10:15, next(8) is 08:00
		// the following day.
		if (time.getTimeInMillis() <= System.currentTimeMillis()) {
			time.add(Calendar.DAY_OF_MONTH, 1);
		}
		return time.getTimeInMillis();
	}

	private static ShadowAlarmManager.ScheduledAlarm alarmOf(ShadowAlarmManager alarms, ReminderType type) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// A scheduled alarm belongs to a type when its PendingIntent request code equals the
			// type's ordinal; if none matches, an AssertionError is thrown.
			if (shadowOf(alarm.operation).getRequestCode() == type.ordinal()) {
				return alarm;
			}
		}
		throw new AssertionError("no alarm for " + type);
	}

	private void tapRow(ListView list, int position) {
		// The click uses a freshly built row view, and idling lets the resulting fragment
		// transaction commit.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds a drug through PillsReminderAddItemFragment: types, picks the suggestion, quantity, Add. */
	private void addDrug(EditReminderFragment edit, String name, String quantity) {
		edit.getView().findViewById(R.id.add_new_item_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PillsReminderAddItemFragment add = shown(PillsReminderAddItemFragment.class);
		final AutoCompleteTextView drug = add.getView().findViewById(R.id.drug_name_edittext);
		// The field is given focus before typing, so the suggestion popup can appear.
		drug.requestFocus();
		drug.setText(name);
		Host.idleUntil(() -> drug.getAdapter().getCount() > 0);
		// the suggestions came; the shadows leave the list to be shown
		if (!drug.isPopupShowing()) {
			drug.showDropDown();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The latest ListPopupWindow is the field's drop-down, and its first suggestion is picked.
		ListView suggestions = shadowOf(screen.getApplication()).getLatestListPopupWindow().getListView();
		suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, suggestions.getItemIdAtPosition(0));
		((EditText) add.getView().findViewById(R.id.drug_quantity_edittext)).setText(quantity);
		View action = add.getView().findViewById(R.id.action_item);
		// Add must be enabled once a drug is picked and a quantity entered.
		assertTrue(action.isEnabled());
		action.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pickTime(EditReminderFragment edit, int hour, int minute) {
		edit.getView().findViewById(R.id.reminder_time_container).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picker is moved, then confirmed with its positive button; idling runs the fragment's
		// listener, which may refuse a past value with a toast.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pickDate(EditReminderFragment edit, Calendar day) {
		edit.getView().findViewById(R.id.reminder_date_container).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker takes the month as the zero-based Calendar value, as it is read here.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Fragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	/** The fragment of the given type that is shown (added, attached, with a view). */
	private <T extends Fragment> T shown(Class<T> type) {
		// Idling first commits pending transactions, so the newly shown fragment is in the list.
		shadowOf(Looper.getMainLooper()).idle();
		List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			// A fragment that is only added or detached, or that has no view, is skipped; if none
			// qualifies, an AssertionError lists all the fragments.
			if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isDetached() && fragment.getView() != null) {
				return type.cast(fragment);
			}
		}
		throw new AssertionError(type.getSimpleName() + " not shown; fragments: " + fragments);
	}
}
