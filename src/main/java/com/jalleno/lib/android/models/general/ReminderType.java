/*
 * Fixed set of reminder schedules, each pairing a string resource id for its display name with one
 * for its time text. The four DAILY_ constants share one name resource and differ only in their
 * time resource.
 */
package com.jalleno.lib.android.models.general;

import com.jalleno.lib.R;

public enum ReminderType {

    DAILY_MORNING(R.string.reminder_daily, R.string.reminder_daily_morning_time),
    DAILY_AFTERNOON(R.string.reminder_daily, R.string.reminder_daily_afternoon_time),
    DAILY_EVENING(R.string.reminder_daily, R.string.reminder_daily_evening_time),
    DAILY_NIGHT(R.string.reminder_daily, R.string.reminder_daily_night_time),
    WEEKLY(R.string.reminder_weekly, R.string.reminder_weekly_time),
    MONTHLY(R.string.reminder_monthly, R.string.reminder_monthly_time),
    EVERY_28_DAYS(R.string.reminder_every_28days, R.string.reminder_every_28days_time);

	/**
	 * These fields are public and final, so callers can read them directly as well as through the
	 * getters.
	 */
	public final int nameResourceId;
	public final int timeResourceId;

	private ReminderType(int nameResourceId, int timeResourceId) {
		this.nameResourceId = nameResourceId;
		this.timeResourceId = timeResourceId;
	}

	public int getStringResourceId() {
		return nameResourceId;
	}

	/**
	 * Returns a resource id, not a time value, so callers must resolve it through Android
	 * resources to get the time text.
	 */
	public int getTime() {
		return timeResourceId;
	}
}
