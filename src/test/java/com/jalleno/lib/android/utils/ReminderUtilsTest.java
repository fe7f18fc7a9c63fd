package com.jalleno.lib.android.utils;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.jalleno.lib.android.models.general.Reminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** ReminderUtils.setReminder: when the alarm of each reminder type goes off. */
@RunWith(RobolectricTestRunner.class)
public class ReminderUtilsTest {

	/**
	 * A time still ahead on the start day is kept; a passed one (the current minute included) moves
	 * on by one period of the type: a day for the four daily ones, 7 days, a month, 28 days.
	 */
	@Test
	public void nextTimeOfEachReminderType() {
		Application app = RuntimeEnvironment.getApplication();
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(alarmManager);
		int[][] periods = {{Calendar.DATE, 1}, {Calendar.DATE, 1}, {Calendar.DATE, 1}, {Calendar.DATE, 1},
				{Calendar.DATE, 7}, {Calendar.MONTH, 1}, {Calendar.DATE, 28}};
		int[] hoursFromNow = {1, -1, 0};
		for (Reminder reminder : ReminderUtils.generateDefaultReminders(app)) {
			for (int hours : hoursFromNow) {
				Calendar start = Calendar.getInstance();
				start.set(Calendar.SECOND, 0);
				start.set(Calendar.MILLISECOND, 0);
				start.add(Calendar.HOUR_OF_DAY, hours);
				reminder.setHour(start.get(Calendar.HOUR_OF_DAY));
				reminder.setMinute(start.get(Calendar.MINUTE));
				reminder.setNewStartDate(start.getTimeInMillis());
				ReminderUtils.setReminder(alarmManager, app, reminder, false);

				Calendar expected = (Calendar) start.clone();
				if (hours <= 0) {
					int[] period = periods[reminder.getType().ordinal()];
					expected.add(period[0], period[1]);
				}
				ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
				assertEquals(reminder.getType() + " " + hours, expected.getTimeInMillis(), alarm.triggerAtTime);
				assertEquals(reminder.getType().ordinal(), shadowOf(alarm.operation).getRequestCode());
			}
		}
	}
}
