package com.jalleno.lib.android.receivers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.activities.NotificationDetails;
import com.jalleno.lib.android.utils.GCMUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J32 Push messages from the pharmacy, delivered as GCM does: the receive broadcast with the message's data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushMessageTest.SystemJobScheduler.class)
public class PushMessageTest {

	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void registered() {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
		// J33 (PushRegistrationTest) leaves the registration id stored.
		GCMUtils.setRegistrationId(app, "000000000000:registered");
		PreferencesUtils.saveUserStatus(app, "APPROVED");
	}

	/** Order, unknown and generic messages each post their notification; tapping the generic one shows its text. */
	@Test
	public void messagesPostNotificationsThatOpenTheirDetails() {
		push(null, "type", "order");
		assertEquals("Your order status has changed", title(notifications.getNotification(2)));
		assertEquals(1, PreferencesUtils.getNotificationCount(app));

		push(null, "type", "survey");
		assertEquals("Message from the pharmacy", title(notifications.getNotification(1)));

		push(null, "type", "generic", "text", "Your flu jab is due");
		Notification generic = notifications.getNotification(1);
		assertEquals("Tap to see more", generic.extras.getString(Notification.EXTRA_TEXT));
		NotificationDetails details = open(generic.contentIntent);
		assertEquals("Your flu jab is due", ((android.widget.TextView) details.findViewById(com.jalleno.lib.R.id.txt_notification_details)).getText().toString());
	}

	/** Only data messages reach the app, and only while it is registered. */
	@Test
	public void dropsOtherMessageTypesAndMessagesWhenNotRegistered() {
		push("deleted_messages", "type", "order");
		assertEquals(0, notifications.size());

		PreferencesUtils.saveGCMData(app, "000000000000:registered", -1);
		push(null, "type", "order");
		assertEquals(0, notifications.size());
		assertEquals(0, PreferencesUtils.getNotificationCount(app));
	}

	/** Sends the GCM receive broadcast to the app, as GCM delivers a message, and lets the work run. */
	private void push(String messageType, String... data) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName());
		if (messageType != null) {
			intent.putExtra("message_type", messageType);
		}
		for (int i = 0; i < data.length; i += 2) {
			intent.putExtra(data[i], data[i + 1]);
		}
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NotificationDetails open(PendingIntent tap) {
		try {
			tap.send();
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
		Intent started = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(NotificationDetails.class, started).setup().get();
	}

	private static String title(Notification notification) {
		return notification.extras.getString(Notification.EXTRA_TITLE);
	}

	/**
	 * The system's part for JobIntentService work: Robolectric's JobScheduler keeps only the job, so
	 * the enqueued work is handed to the service here, on the main looper, as the system would.
	 */
	@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
	public static class SystemJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
		@Override
		@Implementation
		public int enqueue(final JobInfo job, final JobWorkItem work) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					handle(job, work.getIntent());
				}
			});
			return super.enqueue(job, work);
		}

		@SuppressWarnings("unchecked")
		private static void handle(JobInfo job, Intent work) {
			try {
				ServiceController<? extends Service> service = Robolectric.buildService(
						(Class<? extends Service>) Class.forName(job.getService().getClassName())).create();
				Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
				onHandleWork.setAccessible(true);
				onHandleWork.invoke(service.get(), work);
				service.destroy();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
