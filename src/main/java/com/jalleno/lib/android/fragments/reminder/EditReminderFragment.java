/*
 * Edits one Reminder passed in the fragment arguments: its time, start date, on/off switch and
 * drug list. onCreate snapshots the reminder into originalReminder and works out selectedDate;
 * onViewCreated binds the widgets and merges drugs staged in the shared
 * TemporaryPillsReminderProperties singleton. Pickers, item fragments, the AddDrug activity and
 * list multi-select then change the working drugs and selectedDate. Saving copies them into
 * selectedReminder, hands it and its list position to the singleton and pops the fragment. Back
 * compares against the snapshot and may ask first; dialog answers come back as DialogEvent objects
 * in onEventMainThread.
 */
package com.jalleno.lib.android.fragments.reminder;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.AddDrug;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.adapters.DrugsAdapter;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.fragments.repeats.DialogEvent;
import com.jalleno.lib.android.interfaces.CustomFragmentBackActionListener;
import com.jalleno.lib.android.interfaces.OnPillsReminderAdapterAction;
import com.jalleno.lib.android.interfaces.OnPillsReminderDialogAction;
import com.jalleno.lib.android.models.general.Drug;
import com.jalleno.lib.android.models.general.Reminder;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.TemporaryPillsReminderProperties;
import com.jalleno.lib.android.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditReminderFragment extends BaseNavigatorFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, OnPillsReminderDialogAction, OnPillsReminderAdapterAction, CustomFragmentBackActionListener {


    /**
     * Argument key for the reminder's position in the caller's list; the position is handed back
     * unchanged on save.
     */
    public static final String REMINDER_POSITION = "reminderPosition";
    /**
     * Saved-state keys for the working date and drug list, read back in setReminders.
     */
    private static final String DATE = "date";
    private static final String DRUGS = "drugs";
    /**
     * Tag value put on the switch so its first programmatic check does not move the stored date to
     * now.
     */
    private static final String DONT_CHANGE_DATE = "dontChangeDate";

    /**
     * Holds both the day and the time being edited; the saved hour, minute and start fields are
     * all read from it.
     */
    private Calendar selectedDate;
    private SwitchCompat switchReminder;
    /**
     * Working list shown by drugsAdapter; setReminders may replace it with the saved-state list or
     * the reminder's own list.
     */
    private ArrayList<Drug> drugs =  new ArrayList<>();
    private TextView switchText;
    private TextView txtReminderHour, txtReminderDate;
    private Button addNewItemButton;
    private View switchLayout, reminderTimeLayout, reminderDateLayout;
    private DrugsAdapter drugsAdapter;
    private ListView listDrugs;
    private Reminder selectedReminder;
    /**
     * Set by showDeleteAlertDialog and read by removeDrugFromList when no action mode is open.
     */
    private int drugPositionForDelete = 0;
    private int reminderPositionOnList = 0;
    /**
     * Snapshot taken before any edit; onBackAction compares against it to decide whether to ask
     * about unsaved changes.
     */
    private Reminder originalReminder;
    /**
     * Non-null only while the list's multi-select action mode is open.
     */
    private ActionMode actionMode;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the save item does not appear.
        setHasOptionsMenu(true);

        selectedReminder = (Reminder) getArguments().getSerializable("selectedReminder");
        reminderPositionOnList = getArguments().getInt(REMINDER_POSITION);

        // Starts at the current moment, so the else branch in setReminders replaces only the hour
        // and minute of today.
        selectedDate = Calendar.getInstance();
        setReminders(savedInstanceState);
    }

    /**
     * Defaults are computed from the reminder first, then saved state overrides them, so a
     * rotation keeps the user's edits.
     */
    private void setReminders(@Nullable Bundle savedInstanceState) {
        selectedReminder = (Reminder) getArguments().getSerializable("selectedReminder");
        // Built field by field from selectedReminder before anything changes it.
        originalReminder = new Reminder(selectedReminder.getHour(), selectedReminder.getMinute(), selectedReminder.isOn(), selectedReminder.getDrugs(), selectedReminder.getNewStartDate(), selectedReminder.getInitialStart());
        // A stored start keeps its day but takes the reminder's hour and minute: a start at some
        // day 08:15 with hour 20 and minute 30 becomes that day at 20:30.
        if(originalReminder.getInitialStart() > 0) {
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            gregorianCalendar.setTimeInMillis(originalReminder.getInitialStart());
            gregorianCalendar.set(Calendar.HOUR_OF_DAY, originalReminder.getHour());
            gregorianCalendar.set(Calendar.MINUTE, originalReminder.getMinute());
            selectedDate.setTimeInMillis(gregorianCalendar.getTimeInMillis());
        } else {
            selectedDate.set(Calendar.HOUR_OF_DAY, originalReminder.getHour());
            selectedDate.set(Calendar.MINUTE, originalReminder.getMinute());
            Calendar now = Calendar.getInstance();
            if(selectedDate.getTimeInMillis() < now.getTimeInMillis()) {
                selectedDate.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(DATE)) {
            selectedDate.setTimeInMillis(savedInstanceState.getLong(DATE));
        }

        // If there is no saved list and the reminder has none, drugs stays the empty list from its
        // initializer.
        if (savedInstanceState != null && savedInstanceState.containsKey(DRUGS)) {
            drugs = (ArrayList<Drug>) savedInstanceState.getSerializable(DRUGS);
        } else if(selectedReminder.getDrugs() != null) {
            drugs = selectedReminder.getDrugs();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onViewCreated in the lifecycle, so addNewItemButton is already bound here.
        initAddItemButtonDrawable();
        GoogleAnalyticsUtils.sendScreenView("Reminder details");
    }

    private void initAddItemButtonDrawable() {
        Drawable addIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_add);
        int textColor = BrandingUtils.getInstance(getContext()).getTextColor();

        // Wrapping lets DrawableCompat apply the tint on older platform versions too.
        Drawable wrapDrawable = DrawableCompat.wrap(addIcon);
        DrawableCompat.setTint(wrapDrawable, textColor);

        addNewItemButton.setCompoundDrawablesWithIntrinsicBounds(null, null, wrapDrawable, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focused to receive key events; the back key on release is consumed
        // and routed to onBackAction instead of the default back handling.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackAction();
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the drug list and date are stored; the reminder itself and its position are read
        // from the arguments again.
        outState.putSerializable(DRUGS, drugs);
        outState.putLong(DATE, selectedDate.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Clears the drugs staged in the shared singleton so they are not merged into a later
        // screen.
        TemporaryPillsReminderProperties.getInstance().clearList();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_save, menu);
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate() keeps the color filter from changing other drawables loaded from the
                // same resource.
                drawable.mutate();
                drawable.setColorFilter(BrandingUtils.getInstance(getContext()).getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_save) {
            saveReminder();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveReminder() {
        updateReminder();
        goBackAfterSave();
    }

    /**
     * Copies the working state into selectedReminder; both start fields get the same millisecond
     * value from selectedDate. onBackAction also calls this before its comparison.
     */
    private void updateReminder() {
        selectedReminder.setDrugs(drugs);
        selectedReminder.setOn(switchReminder.isChecked());
        selectedReminder.setHour(selectedDate.get(Calendar.HOUR_OF_DAY));
        selectedReminder.setMinute(selectedDate.get(Calendar.MINUTE));
        selectedReminder.setNewStartDate(selectedDate.getTimeInMillis());
        selectedReminder.setInitialStart(selectedDate.getTimeInMillis());
    }

    /**
     * The result leaves this fragment only through the singleton: the edited reminder plus its
     * original list position, then the fragment is popped.
     */
    private void goBackAfterSave() {
        TemporaryPillsReminderProperties.getInstance().setReminder(selectedReminder);
        TemporaryPillsReminderProperties.getInstance().setReminderPosition(reminderPositionOnList);
        fragmentNavigation.popFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_reminder, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findViews must run before the other steps touch widgets, and setSwitchReminder must
        // install the listener and tag before setSwitchValue checks the switch.
        setScreenTitle(selectedReminder.getTitle());
        findViews(view);
        setOnClickListeners();
        setDateAndTimeLabels(selectedDate);
        setSwitchReminder();
        setSwitchValue(true, selectedReminder.isOn());
        setDrugsList();
    }

    private void findViews(View view) {
        switchText = (TextView) view.findViewById(R.id.switch_text);
        txtReminderHour = (TextView) view.findViewById(R.id.txt_reminder_time);
        txtReminderDate = (TextView) view.findViewById(R.id.txt_reminder_calendar);
        addNewItemButton = (Button) view.findViewById(R.id.add_new_item_button);

        switchLayout = view.findViewById(R.id.switch_container);
        reminderTimeLayout = view.findViewById(R.id.reminder_time_container);
        reminderDateLayout = view.findViewById(R.id.reminder_date_container);
        switchReminder = (SwitchCompat) view.findViewById(R.id.switch_reminder);
        listDrugs = (ListView) view.findViewById(R.id.list_drugs);
    }

    private void setOnClickListeners() {
        addNewItemButton.setOnClickListener(this);
        switchLayout.setOnClickListener(this);
        reminderTimeLayout.setOnClickListener(this);
        reminderDateLayout.setOnClickListener(this);
    }

    /**
     * The date label shows abbreviated weekday, two-digit day, abbreviated month and four-digit
     * year.
     */
    private void setDateAndTimeLabels(Calendar selectedDate) {
        txtReminderHour.setText(Utils.getStringFromTime(selectedDate.get(Calendar.HOUR_OF_DAY), selectedDate.get(Calendar.MINUTE)));
        txtReminderDate.setText(Utils.getFormattedDate("E, dd MMM yyyy", selectedDate.getTime()));
    }

    /**
     * Turning the switch on with no drugs shows a toast and forces it back off. Otherwise turning
     * it on moves a past date to now, except once when the DONT_CHANGE_DATE tag is present, which
     * is then cleared.
     */
    private void setSwitchReminder() {
        switchReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked && (drugs == null || drugs.isEmpty())) {
                    Toast.makeText(EditReminderFragment.this.getContext(), getString(R.string.please_select_drugs_for_this_reminder), Toast.LENGTH_SHORT).show();
                    setSwitchValue(true, false);
                } else {
                    if (isChecked) {
                        // Consumes the tag set below, so only the first check after view creation
                        // skips the date adjustment.
                        if (switchReminder.getTag() != null && switchReminder.getTag() instanceof String && (switchReminder.getTag().toString().equalsIgnoreCase(DONT_CHANGE_DATE))) {
                            switchReminder.setTag(null);
                        } else {
                            setCurrentDateIfDateIsFromThePast();
                        }
                        setSwitchValue(true,true);
                    } else {
                        setSwitchValue(true,false);
                    }
                }
            }
        });
        // The first programmatic check of the switch keeps the stored date
        switchReminder.setTag(DONT_CHANGE_DATE);
    }

    /**
     * With switchValue true the given state is applied and the label updated together. Calling
     * setChecked with the current state does not fire the listener again, so calls from inside the
     * listener end there.
     */
    private void setSwitchValue(boolean switchValue, Boolean switchReminderValue) {
        if(switchValue) {
            switchReminder.setChecked(switchReminderValue);
            setSwitchText(switchReminderValue);
        } else {
            boolean isSwitchOn = drugs == null || drugs.isEmpty();
            switchReminder.setChecked(isSwitchOn);
            setSwitchText(isSwitchOn);
        }
    }

    private void setSwitchText(boolean isChecked) {
        switchText.setText(isChecked ? getText(R.string.on) : getText(R.string.off));
    }

    /**
     * A selected moment earlier than now is reset to the current time, minutes included, not to
     * the reminder's time: yesterday at 09:00 seen at 14:37 becomes today at 14:37. It also writes
     * both start fields into selectedReminder and refreshes the labels.
     */
    private void setCurrentDateIfDateIsFromThePast() {
        Calendar now = Calendar.getInstance();
        if(now.getTimeInMillis() > selectedDate.getTimeInMillis()) {
            selectedDate.setTimeInMillis(new Date().getTime());
            selectedReminder.setNewStartDate(selectedDate.getTimeInMillis());
            selectedReminder.setInitialStart(selectedDate.getTimeInMillis());
            setDateAndTimeLabels(selectedDate);
        }
    }

    /**
     * Runs each time the view is created, merging drugs staged by the add-item screen into the
     * working list and then clearing them from the singleton.
     */
    private void setDrugsList() {
        TemporaryPillsReminderProperties tempProperties = TemporaryPillsReminderProperties.getInstance();
        drugs.addAll(tempProperties.getDrugs());
        tempProperties.clearList();
        // A staged edit replaces the entry at its stored position, which must be within the list.
        if(tempProperties.getEditedDrug() != null) {
            drugs.set(tempProperties.getEditedDrugPosition(), tempProperties.getEditedDrug());
            tempProperties.clearEditedDrugData();
        }
        listDrugs.setOnItemClickListener(this);
        // A long press opens the action mode handled by multiChoiceModeListener.
        listDrugs.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listDrugs.setMultiChoiceModeListener(multiChoiceModeListener);
        drugsAdapter = new DrugsAdapter(getContext(), drugs, this, this);
        listDrugs.setAdapter(drugsAdapter);
    }

    /**
     * Receives answers from the AlertDialogFragment dialogs. A positive answer is dispatched on
     * the dialog id; CONFIRMATION_BACK and SAVE_CHANGES both save. A negative answer is acted on
     * only for SAVE_CHANGES, which leaves without handing the reminder back.
     */
    public void onEventMainThread(DialogEvent dialogEvent) {
        if (dialogEvent.isPositiveClick()) {
            switch (dialogEvent.getDialogId()) {
                case REMOVE_DRUG:
                    removeDrugFromList();
                    setCurrentDateIfDateIsFromThePast();
                    break;
                case RESET_SWITCH:
                    setSwitchValue(true, false);
                    break;
                case CONFIRMATION_BACK:
                    saveReminder();
                    break;
                case SAVE_CHANGES:
                    saveReminder();
                    break;
            }
        } else {
            switch (dialogEvent.getDialogId()) {
                case SAVE_CHANGES:
                    fragmentNavigation.popFragment();
                    break;
            }
        }
    }

    /**
     * Removes the drugs selected in the action mode, and ends it; outside it, the entry at
     * drugPositionForDelete, which showDeleteAlertDialog sets. Once the last drug is gone the
     * switch is turned off, matching the rule that an active reminder needs drugs.
     */
    private void removeDrugFromList() {
        if (actionMode != null) {
            // Reads the checked positions, so it must run before finish() clears them.
            drugsAdapter.removeSelectedElements(listDrugs.getCheckedItemPositions());
            actionMode.finish();
        } else {
            // Removes by index, the position stored when the single-item delete dialog was opened.
            drugs.remove(drugPositionForDelete);
            drugsAdapter.notifyDataSetChanged();
        }
        setCurrentDateIfDateIsFromThePast();
        if(drugs.size() == 0) {
            setSwitchValue(true, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AddDrug.EDIT_DRUG_FROM_REMINDER_REQUEST_CODE) {
                // AddDrug returns the edited drug with the index that onItemClick stored on it.
                if (data != null && data.hasExtra("selectedDrug")) {
                    Drug returnedDrug = (Drug) data.getSerializableExtra("selectedDrug");
                    // An index at or past the list's size is ignored, so the list is left
                    // unchanged.
                    if (drugs != null && returnedDrug.getIndexOnList() < drugs.size()) {
                        drugs.set(returnedDrug.getIndexOnList(), returnedDrug);
                        drugsAdapter.notifyDataSetChanged();
                        setCurrentDateIfDateIsFromThePast();
                    }
                }
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Drug drug = (Drug) parent.getItemAtPosition(position);
        // The position travels with the drug so the result can be put back in the same slot.
        drug.setIndexOnList(position);
        Intent intent = new Intent(getContext(), AddDrug.class);
        intent.putExtra("selectedDrug", drug);
        intent.putExtra("selectedRequestCode", AddDrug.EDIT_DRUG_FROM_REMINDER_REQUEST_CODE);
        startActivityForResult(intent, AddDrug.EDIT_DRUG_FROM_REMINDER_REQUEST_CODE);
    }


    @Override
    public void onClick(View v) {
        // The clicked view is matched by identity against the four views bound in
        // setOnClickListeners.
        if (v == reminderTimeLayout) {
            int hour = selectedDate.get(Calendar.HOUR_OF_DAY);
            int minute = selectedDate.get(Calendar.MINUTE);
            // 24-hour picker; a time earlier than now on the selected day shows a toast and leaves
            // selectedDate unchanged.
            TimePickerDialog timePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    if(isPickedTimeProperly(hourOfDay, minute)) {
                        selectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        selectedDate.set(Calendar.MINUTE, minute);
                        setDateAndTimeLabels(selectedDate);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.pills_reminder_picked_wrong_time_error_message), Toast.LENGTH_SHORT).show();
                    }
                }
            }, hour, minute, true);
            timePicker.show();
            // The dialog's button exists only after show(), so the color is set afterwards.
            timePicker.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.active_button_color));
        } else if (v == switchLayout) {
            // Toggling fires the switch listener, which may refuse when there are no drugs; the
            // past-date check runs again only if the switch ended up on.
            switchReminder.setChecked(!switchReminder.isChecked());
            if(switchReminder.isChecked()) {
                setCurrentDateIfDateIsFromThePast();
            }
        } else if (v == addNewItemButton) {
            fragmentNavigation.pushFragment(PillsReminderAddItemFragment.newInstanceForAddMode((BaseNavigatorFragment) getTargetFragment(), selectedReminder));
        }else if (v == reminderDateLayout) {
            int year = selectedDate.get(Calendar.YEAR);
            int month = selectedDate.get(Calendar.MONTH);
            int day = selectedDate.get(Calendar.DAY_OF_MONTH);
            // The picker's month is zero-based like Calendar.MONTH, so values pass between them
            // unchanged.
            DatePickerDialog datePicker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    if(isPickedDateProperly(year, month, dayOfMonth)) {
                        selectedDate.set(Calendar.YEAR, year);
                        selectedDate.set(Calendar.MONTH, month);
                        selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        setDateAndTimeLabels(selectedDate);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.pills_reminder_picked_wrong_date_error_message), Toast.LENGTH_SHORT).show();
                    }
                }
            }, year, month, day);
            datePicker.show();
            datePicker.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.active_button_color));
        }
    }

    /**
     * Combines the selected day with the picked hour and minute; seconds and milliseconds come
     * from the current moment. At 14:37:20, picking 14:37 is accepted and 14:36 is rejected.
     */
    private boolean isPickedTimeProperly(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar pickedDate = Calendar.getInstance();
        pickedDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
        pickedDate.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
        pickedDate.set(Calendar.DAY_OF_MONTH, selectedDate.get(Calendar.DAY_OF_MONTH));
        pickedDate.set(Calendar.HOUR_OF_DAY, hour);
        pickedDate.set(Calendar.MINUTE, minute);
        return now.getTimeInMillis() <= pickedDate.getTimeInMillis();
    }

    /**
     * Same check with the selected time kept: at 14:00 with a 09:00 reminder time, picking today
     * is rejected and tomorrow is accepted.
     */
    private boolean isPickedDateProperly(int year, int month, int day) {
        Calendar now = Calendar.getInstance();
        Calendar pickedDate = Calendar.getInstance();
        pickedDate.set(Calendar.YEAR, year);
        pickedDate.set(Calendar.MONTH, month);
        pickedDate.set(Calendar.DAY_OF_MONTH, day);
        pickedDate.set(Calendar.HOUR_OF_DAY, selectedDate.get(Calendar.HOUR_OF_DAY));
        pickedDate.set(Calendar.MINUTE, selectedDate.get(Calendar.MINUTE));
        return now.getTimeInMillis() <= pickedDate.getTimeInMillis();
    }

    /**
     * Callback for a new drug; each list change also pulls a past start date forward to now.
     */
    @Override
    public void addDrug(Drug drug) {
        drugs.add(drug);
        drugsAdapter.notifyDataSetChanged();
        setCurrentDateIfDateIsFromThePast();
    }

    @Override
    public void updateDrug(Drug drug, int position) {
        drugs.set(position, drug);
        drugsAdapter.notifyDataSetChanged();
        setCurrentDateIfDateIsFromThePast();
    }

    /**
     * Only records the position and opens the dialog; the removal happens when the REMOVE_DRUG
     * answer arrives in onEventMainThread.
     */
    @Override
    public void showDeleteAlertDialog(int position) {
        drugPositionForDelete = position;
        AlertDialogFragment.showAlertDialog((BaseFragmentActivity)getActivity(), getString(R.string.app_name), getString(R.string.do_you_really_want_to_remove_selected_drugs_from_your_reminder_), getString(R.string.yes), getString(R.string.no), AlertDialogFragment.AlertDialogId.REMOVE_DRUG, null);
    }

    /**
     * Opens the item fragment in edit mode with the drug's current name, amount and position.
     */
    @Override
    public void showPillsReminderEditModeItem(String drugName, int amount, int position) {
        fragmentNavigation.pushFragment(PillsReminderAddItemFragment.newInstanceForEditMode((BaseNavigatorFragment) getTargetFragment(), selectedReminder, drugName, amount, position));
    }

    /**
     * Drives multi-select on the drug list. Recording the mode tells removeDrugFromList to delete
     * the checked rows, and ending it clears the field and every check mark.
     */
    private final AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_list_remove_drug, menu);
            actionMode = mode;
            return true;
        }

        // Returning false reports that the menu was not changed.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if(item.getItemId() == R.id.menu_item_remove_drug) {
                // Same confirmation as a single delete; the positive answer removes every checked
                // row.
                AlertDialogFragment.showAlertDialog((BaseFragmentActivity)getActivity(), getString(R.string.app_name), getString(R.string.do_you_really_want_to_remove_selected_drugs_from_your_reminder_), getString(R.string.yes), getString(R.string.no), AlertDialogFragment.AlertDialogId.REMOVE_DRUG, null);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            drugsAdapter.uncheckAllElements();
        }

        // Mirrors the check state onto the Drug and updates the title with the adapter's count of
        // checked rows.
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            Drug drug = (Drug) listDrugs.getItemAtPosition(position);
            drug.setChecked(checked);
            mode.setTitle(getString(R.string.selected_drugs_amount) + " " + drugsAdapter.getCheckedElementsCount(listDrugs.getCheckedItemPositions()));
            drugsAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The argument keys must match the ones read in onCreate and setReminders.
     */
    public static EditReminderFragment newInstance(BaseNavigatorFragment targetFragment, Reminder reminder, int clickedItemPosition) {
        Bundle args = new Bundle();
        args.putSerializable("selectedReminder", reminder);
        args.putInt(REMINDER_POSITION, clickedItemPosition);
        EditReminderFragment editReminderFragment = new EditReminderFragment();
        editReminderFragment.setArguments(args);
        return editReminderFragment;
    }

    @Override
    public void onBackAction() {
        // Copying the working state first makes the comparison include the unsaved edits. With no
        // change it saves at once; otherwise the SAVE_CHANGES dialog decides between saving and
        // leaving.
        updateReminder();
        if(selectedReminder.isSameAs(originalReminder)) {
            saveReminder();
        } else {
            AlertDialogFragment.showAlertDialog((BaseFragmentActivity)getActivity(), getString(R.string.app_name), getString(R.string.reminder_modified), getString(R.string.yes), getString(R.string.no), AlertDialogFragment.AlertDialogId.SAVE_CHANGES, null);
        }
    }
}
