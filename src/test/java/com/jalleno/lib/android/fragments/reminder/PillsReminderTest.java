package com.jalleno.lib.android.fragments.reminder;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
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
import com.jalleno.lib.android.activities.NavigationActivity;
import com.jalleno.lib.android.models.general.Reminder;
import com.jalleno.lib.android.tasks.AsyncTaskListenerImpl;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: Home's pill-reminders tile (NavigationActivity tab 2), the list, a reminder's edit screen and Save. */
@RunWith(RobolectricTestRunner.class)
public class PillsReminderTest {

	private NavigationActivity screen;

	@Before
	public void openRemindersWithDrugsDatabase() {
		Host.startServers();
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), NavigationActivity.class)
				.putExtra(NavigationActivity.SELECTED_INDEX, 2);
		screen = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Utils.getDrugsDB(screen, new AsyncTaskListenerImpl());
		Host.idleUntil(() -> PreferencesUtils.getDrugDatabaseLocation(screen) != null);
	}

	/** Seven defaults; Morning: switch refused without drugs, a past time and date refused, a drug added and one removed, on, Save. */
	@Test
	public void reminderIsEditedAndSaved() {
		ListView list = screen.findViewById(R.id.list_reminders);
		assertEquals(7, list.getAdapter().getCount());
		String texts = Host.texts(screen);
		assertTrue(texts, texts.contains("Morning") && texts.contains("Every 28 days"));

		tapRow(list, 0);
		EditReminderFragment edit = shown(EditReminderFragment.class);
		assertEquals("Morning", screen.getTitle().toString());
		edit.getView().findViewById(R.id.switch_container).performClick();
		assertEquals("Please select drugs for this reminder", ShadowToast.getTextOfLatestToast());
		assertEquals("Off", text(edit, R.id.switch_text));

		pickTime(edit, 23, 59);
		assertEquals("23:59", text(edit, R.id.txt_reminder_time));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(edit, yesterday);
		assertEquals("The date cannot be in the past", ShadowToast.getTextOfLatestToast());
		pickDate(edit, Calendar.getInstance());
		pickTime(edit, 0, 0);
		assertEquals("The time cannot be in the past", ShadowToast.getTextOfLatestToast());
		assertEquals("23:59", text(edit, R.id.txt_reminder_time));

		addDrug(edit, "Paracetamol", "2");
		addDrug(shown(EditReminderFragment.class), "Ibuprofen", "1");
		edit = shown(EditReminderFragment.class);
		ListView drugs = edit.getView().findViewById(R.id.list_drugs);
		assertEquals(2, drugs.getAdapter().getCount());
		drugs.getAdapter().getView(1, null, drugs).findViewById(R.id.img_delete_drug).performClick();
		assertEquals("Do you really want to remove the selected drugs from your reminder?", Host.answerDialog(screen, true));
		assertEquals(1, drugs.getAdapter().getCount());

		edit.getView().findViewById(R.id.switch_container).performClick();
		assertEquals("On", text(edit, R.id.switch_text));
		shadowOf(screen).clickMenuItem(R.id.menu_item_save);
		shadowOf(Looper.getMainLooper()).idle();

		shown(PillsReminderFragment.class);
		assertEquals("Reminder is on", ShadowToast.getTextOfLatestToast());
		Reminder saved = PreferencesUtils.getReminders(screen).get(0);
		assertTrue(saved.isOn());
		assertEquals(23, saved.getHour());
		assertEquals("Paracetamol 500mg Tablets 32", saved.getDrugs().get(0).getFullName().trim());
		assertEquals(2, saved.getDrugs().get(0).getAmount());
		assertFalse(PreferencesUtils.getReminders(screen).get(1).isOn());
		texts = Host.texts(screen);
		assertTrue(texts, texts.contains("Take: 2 Paracetamol"));
	}

	private void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds a drug through PillsReminderAddItemFragment: types, picks the suggestion, quantity, Add. */
	private void addDrug(EditReminderFragment edit, String name, String quantity) {
		edit.getView().findViewById(R.id.add_new_item_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PillsReminderAddItemFragment add = shown(PillsReminderAddItemFragment.class);
		final AutoCompleteTextView drug = add.getView().findViewById(R.id.drug_name_edittext);
		drug.requestFocus();
		drug.setText(name);
		Host.idleUntil(drug::isPopupShowing);
		drug.setListSelection(0);
		drug.performCompletion();
		((EditText) add.getView().findViewById(R.id.drug_quantity_edittext)).setText(quantity);
		View action = add.getView().findViewById(R.id.action_item);
		assertTrue(action.isEnabled());
		action.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pickTime(EditReminderFragment edit, int hour, int minute) {
		edit.getView().findViewById(R.id.reminder_time_container).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pickDate(EditReminderFragment edit, Calendar day) {
		edit.getView().findViewById(R.id.reminder_date_container).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Fragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	/** The fragment of the given type that is shown (added, attached, with a view). */
	private <T extends Fragment> T shown(Class<T> type) {
		shadowOf(Looper.getMainLooper()).idle();
		List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isDetached() && fragment.getView() != null) {
				return type.cast(fragment);
			}
		}
		throw new AssertionError(type.getSimpleName() + " not shown; fragments: " + fragments);
	}
}
