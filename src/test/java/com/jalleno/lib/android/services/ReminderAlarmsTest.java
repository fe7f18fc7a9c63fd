package com.jalleno.lib.android.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.NotificationDetails;
import com.jalleno.lib.android.models.general.Drug;
import com.jalleno.lib.android.models.general.Reminder;
import com.jalleno.lib.android.models.general.ReminderType;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.ReminderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J30 (the reminder alarm: receiver, PillsReminderIntentService, notification, NotificationDetails)
 * and J31 (boot and app start reschedule the reminders that are on). The shadow JobScheduler keeps
 * the job but not its work, so the test runs the job's work as the system would hand it over.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

	/** The alarm of a saved reminder goes off: notification, stored text, next alarm; tapping it opens NotificationDetails. */
	@Test
	public void alarmPostsNotificationAndSetsTheNextOne() throws Exception {
		ArrayList<Reminder> reminders = remindersOn(ReminderType.DAILY_EVENING);
		Reminder evening = reminders.get(ReminderType.DAILY_EVENING.ordinal());
		// saved two days ago, so its alarm is due now
		evening.setNewStartDate(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		ReminderUtils.setReminder((AlarmManager) app.getSystemService(Context.ALARM_SERVICE), app, evening, true);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();

		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent work = lastBroadcast();
		assertEquals(PillsReminderIntentService.class.getName(), pendingJob(1519).getService().getClassName());
		Robolectric.buildService(PillsReminderIntentService.class, work).create().get().onHandleWork(work);

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		assertEquals("Time to take your medicine", shadowOf(notification).getContentTitle().toString());
		assertEquals("Tap to see more", shadowOf(notification).getContentText().toString());
		assertEquals("REMINDER", notification.getChannelId());
		assertEquals("Daily 18:00\nTake:\n- 2 Paracetamol 500mg tablets 32", PreferencesUtils.getPillsNotifications(app).trim());
		assertTrue(alarm.triggerAtTime < System.currentTimeMillis());
		assertEquals(nextSix(), alarms.getNextScheduledAlarm().triggerAtTime);

		notification.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		NotificationDetails details = Robolectric.buildActivity(NotificationDetails.class, tapped).setup().get();
		String shown = ((TextView) details.findViewById(R.id.txt_notification_details)).getText().toString();
		assertTrue(shown, shown.startsWith("Daily 18:00\nTake:\n- 2 Paracetamol"));
		assertEquals("", PreferencesUtils.getPillsNotifications(details));
	}

	/** App start and boot enqueue ResetRemindersIntentService, whose work sets an alarm for each reminder that is on. */
	@Test
	public void bootAndAppStartRescheduleRemindersThatAreOn() {
		assertEquals(ResetRemindersIntentService.class.getName(), pendingJob(1520).getService().getClassName());
		jobs.cancelAll();
		remindersOn(ReminderType.DAILY_MORNING, ReminderType.MONTHLY);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		pendingJob(1520);
		Intent work = lastBroadcast();
		Robolectric.buildService(ResetRemindersIntentService.class, work).create().get().onHandleWork(work);

		Set<Integer> requestCodes = new HashSet<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			requestCodes.add(shadowOf(alarm.operation).getRequestCode());
		}
		assertEquals(new HashSet<>(Arrays.asList(ReminderType.DAILY_MORNING.ordinal(), ReminderType.MONTHLY.ordinal())), requestCodes);
	}

	/** The next 18:00 from now. */
	private static long nextSix() {
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, 18);
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		if (time.getTimeInMillis() <= System.currentTimeMillis()) {
			time.add(Calendar.DAY_OF_MONTH, 1);
		}
		return time.getTimeInMillis();
	}

	/** Saves the seven default reminders, the given ones on with 2 Paracetamol (as J25's Save leaves them). */
	private ArrayList<Reminder> remindersOn(ReminderType... types) {
		ArrayList<Reminder> reminders = ReminderUtils.generateDefaultReminders(app);
		for (ReminderType type : types) {
			Drug drug = new Drug();
			drug.setFullName("Paracetamol 500mg tablets 32");
			drug.setAmount(2);
			reminders.get(type.ordinal()).setDrugs(new ArrayList<>(Collections.singletonList(drug)));
			reminders.get(type.ordinal()).setOn(true);
		}
		PreferencesUtils.saveReminders(app, reminders);
		return reminders;
	}

	/** The intent the receiver handed to enqueueWork (it reworks the broadcast it was given). */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private JobInfo pendingJob(int id) {
		JobInfo job = jobs.getPendingJob(id);
		if (job == null) {
			throw new AssertionError("job " + id + " not enqueued");
		}
		return job;
	}
}
