/*
 * Shows the reminders list, loaded from preferences or from generated defaults when none are
 * saved, and pushes EditReminderFragment for a tapped reminder. An edited reminder comes back
 * either through the TemporaryPillsReminderProperties singleton, read when the view is created, or
 * through onActivityResult with EDIT_REMINDER_REQUEST_CODE. Both paths replace the list entry,
 * save the whole list, and then schedule the alarm if the reminder is on or cancel it otherwise.
 * The drugs database is closed when the fragment is destroyed.
 */
package com.jalleno.lib.android.fragments.reminder;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.adapters.RemindersAdapter;
import com.jalleno.lib.android.database.DrugsDbOpenHelper;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.models.general.Reminder;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.ReminderUtils;
import com.jalleno.lib.android.utils.TemporaryPillsReminderProperties;

import java.util.ArrayList;

public class PillsReminderFragment extends BaseNavigatorFragment implements AdapterView.OnItemClickListener {

    public static final int EDIT_REMINDER_REQUEST_CODE = 0;
    public static final String SELECTED_REMINDER = "selectedReminder";

    private ListView listViewReminders;
    private ArrayList<Reminder> reminders;
    private RemindersAdapter remindersAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pills_reminder, container, false);
        setScreenTitle(getString(R.string.pills_reminder));

        listViewReminders = (ListView) rootView.findViewById(R.id.list_reminders);
        listViewReminders.setOnItemClickListener(this);

        // Must run first: retrieveData indexes reminders and notifies remindersAdapter, both
        // created here.
        loadRemindersFromPreferences();
        retrieveData();

        return rootView;
    }

    private void retrieveData() {
        Reminder reminder = TemporaryPillsReminderProperties.getInstance().getReminder();
        int reminderPosition = TemporaryPillsReminderProperties.getInstance().getReminderPosition();

        // A non-null reminder means an edit is pending; the old entry is read before it is
        // replaced, so cancelReminder can be told whether the old one was on.
        if (reminder != null) {
            Reminder oldReminder = reminders.get(reminderPosition);

            reminders.set(reminderPosition, reminder);
            remindersAdapter.notifyDataSetChanged();
            PreferencesUtils.saveReminders(getContext(), reminders);
            if (reminder.isOn()) {
                AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                ReminderUtils.setReminder(am, getContext(), reminder, true);
            } else {
                ReminderUtils.cancelReminder(getContext(), reminder, oldReminder.isOn());
            }
        }

        // Cleared on every pass, so a pending edit is applied once and not again when the view is
        // recreated.
        TemporaryPillsReminderProperties.getInstance().clearReminder();
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.sendScreenView("Reminders list");
    }

    /**
     * Loads saved reminders from preferences, falling back to default ones, and binds them to the list
     */
    private void loadRemindersFromPreferences() {
        reminders = PreferencesUtils.getReminders(getContext());

        // Defaults cover both a null and an empty saved list; they are only written to preferences
        // once a reminder is saved.
        if (reminders == null || reminders.isEmpty()) {
            reminders = ReminderUtils.generateDefaultReminders(getContext());
        }

        remindersAdapter = new RemindersAdapter(getContext(), reminders);
        listViewReminders.setAdapter(remindersAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EDIT_REMINDER_REQUEST_CODE && data != null && data.hasExtra(SELECTED_REMINDER)) {
            Reminder reminder = (Reminder) data.getSerializableExtra(SELECTED_REMINDER);

            // The stored index comes from onItemClick; an index past the end of the list skips the
            // update entirely.
            if (reminders != null && reminder.getIndexOnList() < reminders.size()) {
                boolean wasOldReminderOn = reminders.get(reminder.getIndexOnList()).isOn();
                reminders.set(reminder.getIndexOnList(), reminder);

                PreferencesUtils.saveReminders(getContext(), reminders);
                // Reloads from what was just saved, giving the list a new adapter rather than
                // notifying the old one.
                loadRemindersFromPreferences();
                if (reminder.isOn()) {
                    AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                    ReminderUtils.setReminder(am, getContext(), reminder, true);
                } else {
                    ReminderUtils.cancelReminder(getContext(), reminder, wasOldReminderOn);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            // Needs an attached activity for its application context; when detached, the close is
            // skipped.
            DrugsDbOpenHelper.closeDatabase(TAG, getActivity().getApplicationContext());
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Reminder reminder = (Reminder) parent.getItemAtPosition(position);
        // The position is stored on the reminder so onActivityResult can find the slot to replace.
        reminder.setIndexOnList(position);
        fragmentNavigation.pushFragment(EditReminderFragment.newInstance(this, reminder, position));
    }

    public static PillsReminderFragment newInstance() {
        Bundle args = new Bundle();

        PillsReminderFragment fragment = new PillsReminderFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
