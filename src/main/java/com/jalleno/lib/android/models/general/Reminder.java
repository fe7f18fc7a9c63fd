package com.jalleno.lib.android.models.general;

import android.content.Context;

import com.jalleno.lib.R;
import com.jalleno.lib.android.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Model class representing drug reminder created by the user.
 */
public class Reminder extends CheckableItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Title of the Drug Reminder.
     */
    private String title;
    /**
     * Hour (0-23) when the reminder is scheduled.
     */
    private int hour;
    /**
     * Unlike hour, no range is documented or checked here.
     */
    private int minute;
    /**
     * Flag indicating that the reminder is currently on/off.
     */
    private boolean isOn;
    /**
     * Drugs included in the reminder for given time.
     */
    private ArrayList<Drug> drugs;
    private int indexOnList;
    private String formattedListOfDrugs;
    private long initialStart;
    private long newStart;
    private ReminderType type;

    /**
     * Leaves isOn false, drugs null and both start values 0.
     */
    public Reminder(final String title, final ReminderType type, String timeForReminderType) {
        this.title = title;
        this.type = type;

        // Index 0 of the array is taken as the hour and index 1 as the minute.
        int[] hourAndMinute = Utils.getTimeFromText(timeForReminderType);
        this.hour = hourAndMinute[0];
        this.minute = hourAndMinute[1];
    }

    /**
     * @param hour
     *            - hour in which reminder is scheduled
     * @param isOn
     *            - flag indicating that the reminder is currently on/off
     * @param drugs
     *            - drugs included in the reminder for given time
     */
    public Reminder(final int hour, int minute, final boolean isOn, final ArrayList<Drug> drugs, final long start,
                    final long initialStart) {
        // Leaves title and type null.
        this.hour = hour;
        this.minute = minute;
        this.isOn = isOn;
        this.newStart = start;
        this.initialStart = initialStart;

        // A null drugs argument leaves the field null. Otherwise each drug is stored through its
        // clone(), not the passed instance.
        if (drugs != null) {
            this.drugs = new ArrayList<Drug>(drugs.size());
            for (Drug d : drugs) {
                this.drugs.add(d.clone());
            }
        }
    }

    /**
     * Not symmetric. It compares this reminder's newStart with the other's initialStart, so
     * a.isSameAs(b) can differ from b.isSameAs(a).
     */
    public boolean isSameAs(Reminder reminder) {
        return isStartingDateSame(reminder) && (reminder.isOn == this.isOn) && (reminder.hour == this.hour)
                && (reminder.minute == this.minute) && isListOfDrugsSame(reminder.getDrugs());
    }

    /**
     * Compares values only after Utils.resetCalendarHours, so only the parts of the time that call
     * keeps are compared.
     */
    private boolean isStartingDateSame(Reminder reminder) {
        Calendar currentDate = Calendar.getInstance();
        Calendar initialDate = Calendar.getInstance();
        Calendar newDate = Calendar.getInstance();
        initialDate.setTimeInMillis(reminder.initialStart);
        newDate.setTimeInMillis(newStart);
        // This flag tests the argument's newStart, while newDate below is built from this
        // reminder's newStart.
        boolean isNewStartDateOnStartReminderDate = reminder.newStart == 0;

        Utils.resetCalendarHours(currentDate);
        Utils.resetCalendarHours(initialDate);
        Utils.resetCalendarHours(newDate);

        long dateFromInitialDate = initialDate.getTimeInMillis();
        long dateFromNewDate = newDate.getTimeInMillis();
        long currentDateMillis = currentDate.getTimeInMillis();

        // Evaluated as (A && B) || C: either the argument has no new start (0) and this new start
        // falls on today, or this new start matches the argument's initial start.
        return isNewStartDateOnStartReminderDate && (dateFromNewDate == currentDateMillis)
                || (dateFromNewDate == dateFromInitialDate);
    }

    /**
     * Null and empty count as equal. The element comparison runs only when at least one list has
     * items.
     */
    private boolean isListOfDrugsSame(ArrayList<Drug> drugsList) {
        if (drugsList != null && !drugsList.isEmpty() || drugs != null && !drugs.isEmpty()) {
                return areDrugsListsEqual(drugs, drugsList);
        }
        return true;
    }

    /**
     * Sizes are checked first, so a null list paired with a non-empty one returns false before the
     * loop uses either list.
     */
    private boolean areDrugsListsEqual(ArrayList<Drug> drugsList, ArrayList<Drug> drugsList2) {
        int listSize = drugsList == null ? 0 : drugsList.size();
        int listSize2 = drugsList2 == null ? 0 : drugsList2.size();
        if (listSize != listSize2) {
            return false;
        }

        // Order matters: drugs are compared position by position with isDrugEqual.
        for (int i = 0; i < drugsList.size(); i++) {
            if (!drugsList.get(i).isDrugEqual(drugsList2.get(i))) {
                return false;
            }
        }

        return true;
    }

    public String getFormattedListOfDrugs() {
        return formattedListOfDrugs;
    }

    /**
     * The result is cached; getFormattedListOfDrugs returns null until this has been called.
     */
    public void setFormattedListOfDrugs(Context context, String firstLinePrefix, String prefix, boolean isTtsReader) {
        StringBuilder formattedString = new StringBuilder();

        // A null list and an empty list both give the "none" text.
        if (getDrugs() == null || getDrugs().isEmpty()) {
            formattedString.append(context.getString(R.string.none));
        } else {

            // TTS output puts the drugs on a new line after the "take" text; otherwise a single
            // space follows it.
            formattedString.append(context.getString(R.string.take_) + (isTtsReader ? "\n" : " "));

            for (int i = 0; i < getDrugs().size(); i++) {
                Drug drug = getDrugs().get(i);
                // trim drops the stray space when amount or name is empty. For example, amount "2"
                // and name "Aspirin" give "2 Aspirin".
                String drugString = (drug.getAmount() + " " + drug.getFullName()).trim();

                // Items are joined only by the prefixes, so a separator such as "\n" must be part
                // of prefix. For example, with "- " as firstLinePrefix and "\n- " as prefix, the
                // list reads "- 2 Aspirin\n- 1 Ibuprofen".
                if (i > 0) {
                    formattedString.append(prefix + drugString);
                } else {
                    formattedString.append(firstLinePrefix + drugString);
                }
            }
        }

        this.formattedListOfDrugs = formattedString.toString();
    }

    public String getFormattedStatus(Context context) {
        if (isOn()) {
            return context.getString(R.string.on);
        } else {
            return context.getString(R.string.off);
        }
    }

    /**
     * Gets title of the Drug Reminder.
     *
     * @return title of the Drug Reminder
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets title of the Drug Reminder.
     *
     * @param title
     *            - title to set
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Gets hour (0-23) when the reminder is scheduled.
     *
     * @return hour when the reminder is scheduled (0-23)
     */
    public int getHour() {
        return hour;
    }

    /**
     * Sets hour (0-23) when the reminder is scheduled.
     *
     * @param hour
     *            - hour to set
     */
    public void setHour(final int hour) {
        this.hour = hour;
    }

    /**
     * Gets flag indicating that the reminder is currently on/off.
     *
     * @return flag indicating that the reminder is currently on/off
     */
    public boolean isOn() {
        return isOn;
    }

    /**
     * Sets flag indicating that the reminder is currently on/off.
     *
     * @param isOn
     *            - flag indicating that the reminder is currently on/off
     */
    public void setOn(final boolean isOn) {
        this.isOn = isOn;
    }

    /**
     * Gets drugs included in the reminder for given time.
     *
     * @return drugs included in the reminder for given time
     */
    public ArrayList<Drug> getDrugs() {
        return drugs;
    }

    /**
     * Sets drugs included in the reminder for given time.
     *
     * @param drugs
     *            - drugs to set
     */
    public void setDrugs(final ArrayList<Drug> drugs) {
        // Stores the given reference without copying, unlike the constructor, which clones each
        // drug.
        this.drugs = drugs;
    }

    /**
     * @return the indexOnList
     */
    public int getIndexOnList() {
        return indexOnList;
    }

    /**
     * @param indexOnList
     *            the indexOnList to set
     */
    public void setIndexOnList(int indexOnList) {
        this.indexOnList = indexOnList;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public ReminderType getType() {
        return type;
    }

    public void setType(ReminderType type) {
        this.type = type;
    }

    public long getNewStartDate() {
        return newStart;
    }

    public void setNewStartDate(long newStart) {
        this.newStart = newStart;
    }

    public long getInitialStart() {
        return initialStart;
    }

    public void setInitialStart(long initialStart) {
        this.initialStart = initialStart;
    }
}
