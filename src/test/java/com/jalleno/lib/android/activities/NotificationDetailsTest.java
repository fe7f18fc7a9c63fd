package com.jalleno.lib.android.activities;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.models.general.Drug;
import com.jalleno.lib.android.models.general.Reminder;
import com.jalleno.lib.android.receivers.PillsReminderBroadcastReceiver;
import com.jalleno.lib.android.utils.GCMUtils;
import com.jalleno.lib.android.utils.ReminderUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** NotificationDetails, opened from a notification: shows the texts stored for its source, once. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDetailsTest {

	@Before
	public void servers() {
		Host.startServers();
	}

	/** A pill reminder's alarm fires: its notification opens the reminder text, which is shown once. */
	@Test
	public void showsTheStoredReminderOnce() {
		Context context = RuntimeEnvironment.getApplication();
		Reminder reminder = ReminderUtils.generateDefaultReminders(context).get(0);
		Drug drug = new Drug();
		drug.setFullName("Paracetamol 500mg tablets");
		drug.setAmount(2);
		ArrayList<Drug> drugs = new ArrayList<>();
		drugs.add(drug);
		reminder.setDrugs(drugs);
		reminder.setOn(true);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		ReminderUtils.setReminder(alarms, context, reminder, false);

		// The alarm goes off: the receiver hands the reminder on, and the service notifies.
		Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		new PillsReminderBroadcastReceiver().onReceive(context, alarm);
		ReminderUtils.sendPillsNotification(context, alarm);

		NotificationDetails details = open(context);
		assertEquals("Daily 08:00\nTake:\n- 2 Paracetamol 500mg tablets", shown(details));
		assertEquals("There are no new notifications.", shown(Robolectric.buildActivity(NotificationDetails.class, details.getIntent()).setup().get()));
	}

	/** A message pushed by the pharmacy is shown with its own title. */
	@Test
	public void showsThePharmacyMessage() {
		Context context = RuntimeEnvironment.getApplication();
		Bundle push = new Bundle();
		push.putString("type", "generic");
		push.putString("text", "Your flu jab is booked for Monday.");
		GCMUtils.sendGCMNotification(context, push);
		NotificationDetails details = open(context);
		assertEquals("Your flu jab is booked for Monday.", shown(details));
	}

	/** Taps the newest notification. */
	private static NotificationDetails open(Context context) {
		List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		Intent tap = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
		return Robolectric.buildActivity(NotificationDetails.class, tap).setup().get();
	}

	private static String shown(NotificationDetails details) {
		return ((TextView) details.findViewById(R.id.txt_notification_details)).getText().toString();
	}
}
