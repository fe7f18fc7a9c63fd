/*
 * Schedules and cancels repeating pill reminders with AlarmManager. There is one alarm per
 * reminder type, keyed by the type's ordinal as the broadcast request code. When an alarm fires,
 * sendPillsNotification stores the message, resets the reminder's start date to now, saves it and
 * calls setReminder again, so each alarm schedules the next one. The bulk methods read the saved
 * reminders from PreferencesUtils.
 */
package com.jalleno.lib.android.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.NotificationDetails;
import com.jalleno.lib.android.models.general.Reminder;
import com.jalleno.lib.android.models.general.ReminderType;
import com.jalleno.lib.android.receivers.PillsReminderBroadcastReceiver;
import com.jalleno.lib.android.services.ResetRemindersIntentService;

import java.util.ArrayList;
import java.util.Calendar;

public class ReminderUtils {

	/**
	 * Builds seven defaults in a fixed order, each with its localized title, its type and the
	 * type's default time string from resources.
	 */
	public static ArrayList<Reminder> generateDefaultReminders(Context context) {
		ArrayList<Reminder> reminders = new ArrayList<>();

		reminders.add(new Reminder(context.getString(R.string.reminder_daily_morning), ReminderType.DAILY_MORNING,
				context.getString(ReminderType.DAILY_MORNING.timeResourceId)));
		reminders.add(new Reminder(context.getString(R.string.reminder_daily_afternoon), ReminderType.DAILY_AFTERNOON,
				context.getString(ReminderType.DAILY_AFTERNOON.timeResourceId)));
		reminders.add(new Reminder(context.getString(R.string.reminder_daily_evening), ReminderType.DAILY_EVENING,
				context.getString(ReminderType.DAILY_EVENING.timeResourceId)));
		reminders.add(new Reminder(context.getString(R.string.reminder_daily_night), ReminderType.DAILY_NIGHT,
				context.getString(ReminderType.DAILY_NIGHT.timeResourceId)));
		reminders.add(new Reminder(context.getString(R.string.reminder_weekly), ReminderType.WEEKLY,
				context.getString(ReminderType.WEEKLY.timeResourceId)));
		reminders.add(new Reminder(context.getString(R.string.reminder_monthly), ReminderType.MONTHLY,
				context.getString(ReminderType.MONTHLY.timeResourceId)));
		reminders.add(new Reminder(context.getString(R.string.reminder_every_28days), ReminderType.EVERY_28_DAYS, context
				.getString(ReminderType.EVERY_28_DAYS.timeResourceId)));

		return reminders;
	}

	/**
	 * Shared by the set and cancel paths. Alarms match on action, target class and request code
	 * but not on extras, so every path must build the same intent.
	 */
	private static final String ALARM_ACTION_NAME = "com.jalleno.lib.android.PillsReminder.alarmAction";
	private static final int ONE_DAY = 1;
	private static final int SEVEN_DAYS = 7;
	private static final int ONE_MONTH = 1;
	private static final int TWENTY_EIGHT_DAYS = 28;

	/**
	 * Does nothing when alarmManager is null. The message flag adds an analytics event and a
	 * toast; the background callers pass false to turn them off.
	 */
	@SuppressLint("NewApi")
	public static void setReminder(AlarmManager alarmManager, Context context, Reminder selectedReminder, boolean needToShowMessage) {
		if (alarmManager != null) {

			// 1. Get the start date of the reminder
			Calendar startDate = Calendar.getInstance();
			startDate.setTimeInMillis(selectedReminder.getNewStartDate());

			// 2. Get the current time, truncated to the minute
			Calendar rightNow = Calendar.getInstance();
			// currentRealMilliseconds keeps this truncated "now". The trigger time is later
			// rebuilt as this value plus the delay, which comes back to the scheduled time itself.
			rightNow.set(Calendar.SECOND, 0);
			rightNow.set(Calendar.MILLISECOND, 0);
			long currentRealMilliseconds = rightNow.getTimeInMillis();

			// 3. Set the reminder's time on its start date
			rightNow.set(Calendar.HOUR_OF_DAY, selectedReminder.getHour());
			rightNow.set(Calendar.MINUTE, selectedReminder.getMinute());
			// Day, month and year come from the start date, while hour and minute come from the
			// reminder.
			rightNow.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH));
			rightNow.set(Calendar.MONTH, startDate.get(Calendar.MONTH));
			rightNow.set(Calendar.YEAR, startDate.get(Calendar.YEAR));

			// 4. Check what kind of reminder it is and add +1 day, +7 days, +1
			// month or +28 days to the scheduled date
			Calendar nextNotificationDate = (Calendar) rightNow.clone();
			// Calendar.add keeps wall-clock time. A monthly period from the 31st lands on the last
			// day of a shorter month, and a daily period across a daylight-saving change lasts 23
			// or 25 hours.
			switch (selectedReminder.getType()) {
				case DAILY_MORNING:
				case DAILY_AFTERNOON:
				case DAILY_EVENING:
				case DAILY_NIGHT:
					nextNotificationDate.add(Calendar.DATE, ONE_DAY);
					break;
				case WEEKLY:
					nextNotificationDate.add(Calendar.DATE, SEVEN_DAYS);
					break;
				case MONTHLY:
					nextNotificationDate.add(Calendar.MONTH, ONE_MONTH);
					break;
				case EVERY_28_DAYS:
					nextNotificationDate.add(Calendar.DATE, TWENTY_EIGHT_DAYS);
					break;
			}

			// 5. Length of one repeat period in milliseconds
			long delayToNextDay = nextNotificationDate.getTimeInMillis() - rightNow.getTimeInMillis();

			// 6. Delay from now until the scheduled time
			long newUserTimeToEpocheTimeDelay = rightNow.getTimeInMillis() - currentRealMilliseconds;

			// 7. If the scheduled time has already passed, move it to the next period
			if (newUserTimeToEpocheTimeDelay <= 0) {
				// Only one period is added. Example: now is 10:30 and a daily 08:00 reminder
				// starts today, giving -2.5 h; adding 24 h gives 21.5 h, so it fires at 08:00
				// tomorrow. A delay of zero also moves on, so the current minute is never armed
				// again.
				newUserTimeToEpocheTimeDelay = newUserTimeToEpocheTimeDelay + delayToNextDay;
			}
		  
			// 8. Launching the reminder
			Intent alarmIntent = new Intent(ALARM_ACTION_NAME);
			alarmIntent.setClass(context, PillsReminderBroadcastReceiver.class);
			// Formatted before serialization so the drug text travels with the alarm and
			// sendPillsNotification can read it.
			selectedReminder.setFormattedListOfDrugs(context, "- ", "\n- ", true);
			Bundle bundle = new Bundle();
			bundle.putSerializable("selectedReminder", selectedReminder);
			alarmIntent.putExtra("bundle", bundle);
			// FLAG_UPDATE_CURRENT with the type ordinal replaces that type's earlier extras.
			// Setting an alarm for an equal PendingIntent replaces the old alarm rather than
			// adding a second one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, selectedReminder.getType().ordinal(),
					alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// From KitKat on, plain set() may be deferred and batched by the system, so setExact
			// is used there.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, currentRealMilliseconds + newUserTimeToEpocheTimeDelay, pendingIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, currentRealMilliseconds + newUserTimeToEpocheTimeDelay, pendingIntent);
			}
			if (needToShowMessage) {
				GoogleAnalyticsUtils.sendCustomEvent(RxConstants.GoogleAnalyticsCustomEvents.PILL_REMINDER_CATEGORY, RxConstants.GoogleAnalyticsCustomEvents.PILL_REMINDER_ACTION, context.getString(selectedReminder.getType().getStringResourceId())
								+ " " + Utils.getStringFromTime(selectedReminder.getHour(), selectedReminder.getMinute()));
				Utils.createToastMessage(context, context.getString(R.string.reminder_is_on));
			}
		}
	}

	/**
	 * Rebuilds an intent equal to the scheduled one so that cancel finds it. The "off" toast is
	 * shown even when needToStopTheAlarm is false.
	 */
	public static void cancelReminder(Context context, Reminder selectedReminder, boolean needToStopTheAlarm) {
		if (needToStopTheAlarm) {
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				Intent alarmIntent = new Intent(ALARM_ACTION_NAME);
				alarmIntent.setClass(context, PillsReminderBroadcastReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context,selectedReminder.getType().ordinal(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.cancel(pendingIntent);
			}
		}
		Utils.createToastMessage(context, context.getString(R.string.reminder_is_off));
	}

	/**
	 * Cancels the alarm of each saved reminder's type without changing its saved state. One intent
	 * serves every type because only the request code varies.
	 */
	public static void removeAllReminders(Context context) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			Intent alarmIntent = new Intent(ALARM_ACTION_NAME);
			alarmIntent.setClass(context, PillsReminderBroadcastReceiver.class);
			ArrayList<Reminder> currentReminders = PreferencesUtils.getReminders(context);
			if (currentReminders != null) {
				for (Reminder currentReminder : currentReminders) {
					alarmManager.cancel(PendingIntent.getBroadcast(context, currentReminder.getType().ordinal(),
							alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				}
			}
		}
	}

	/**
	 * Quietly reschedules each saved reminder that is on. Reminders that are off are skipped, not
	 * cancelled.
	 */
	public static void restartAllReminders(Context context) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			ArrayList<Reminder> currentReminders = PreferencesUtils.getReminders(context);
			if (currentReminders != null) {
				for (Reminder currentReminder : currentReminders) {
					if (currentReminder.isOn()) {
						ReminderUtils.setReminder(alarmManager, context, currentReminder, false);
					}
				}
			}

		}
	}

	/**
	 * Replaces the first saved reminder of the same type. With no match the list is saved
	 * unchanged, and when nothing is saved nothing is written.
	 */
	public static void updateReminderFromPreferences(Context context, Reminder changedReminder) {
		ArrayList<Reminder> savedReminders = PreferencesUtils.getReminders(context);
		if (savedReminders != null) {
			for (int i = 0; i < savedReminders.size(); i++) {
				if (savedReminders.get(i).getType() == changedReminder.getType()) {
					savedReminders.set(i, changedReminder);
					break;
				}
			}
			PreferencesUtils.saveReminders(context, savedReminders);
		}
	}

	/**
	 * Posts the notification even when the "selectedReminder" extra is missing; only the storing
	 * and rescheduling depend on it.
	 */
	public static void sendPillsNotification(Context context, Intent intent) {
		Intent executeIntent = new Intent(context, NotificationDetails.class);
		executeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		executeIntent.putExtra("notificationSource", NotificationUtils.NotificationType.REMINDER);
		
		Reminder reminder = (Reminder) intent.getSerializableExtra("selectedReminder");
		StringBuilder alertMessage = new StringBuilder();

		if (reminder != null) {
			// Each entry is the type title, the time, a newline and the drug list, closed by
			// REMINDERS_SEPARATOR, a blank line.
			PreferencesUtils.savePillsNotifications(context, alertMessage.append(context.getString(reminder
				.getType().getStringResourceId()))
				.append(" ").append(Utils.getStringFromTime(reminder.getHour(), reminder.getMinute()))
				.append("\n").append(reminder.getFormattedListOfDrugs())
				.append(RxConstants.REMINDERS_SEPARATOR).toString());
			// Restarts the calculation from today. An alarm handled at 08:00:40 truncates to
			// 08:00, which gives a zero delay, so one period is added for the next occurrence.
			reminder.setNewStartDate(Calendar.getInstance().getTimeInMillis());
			ReminderUtils.updateReminderFromPreferences(context, reminder);
			ReminderUtils.setReminder((AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
					context, reminder, false);
		}

		// A random request code keeps each notification's PendingIntent separate, so a later
		// notification does not overwrite an earlier one's intent.
		PendingIntent notificationIntent = PendingIntent
				.getActivity(context, NotificationUtils.RANDOM_NUMBER_CHOOSER.nextInt(), executeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationUtils.sendNotification(context, context.getString(R.string.you_should_take_a_drug), context.getString(R.string.you_should_take_a_drug), context.getString(R.string.tap_to_see_more),
				notificationIntent, false, NotificationUtils.NotificationType.REMINDER);
	}

	/**
	 * Queues an intent for ResetRemindersIntentService, addressed by a component built from this
	 * app's package name and the service class.
	 */
	public static void reSetRemindersInBackground(Context context) {
		ComponentName componentName = new ComponentName(context.getPackageName(), ResetRemindersIntentService.class.getName());
		ResetRemindersIntentService.enqueueWork(context, new Intent().setComponent(componentName));
	}

}
