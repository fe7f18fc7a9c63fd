/*
 * Exercises GCMUtils.sendGCMNotification under Robolectric. Each case packs string pairs into a
 * Bundle and hands it over with the application, then reads the posted notifications from the
 * shadow NotificationManager and the values kept by PreferencesUtils. Notifications are looked up
 * by the ordinal of their NotificationType, the id the test expects each kind to be posted under.
 * State carries over between sends within a test, so later assertions depend on the earlier sends.
 */
package com.jalleno.lib.android.utils;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.utils.NotificationUtils.NotificationType;
import com.jalleno.lib.android.ws.GsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J32 The message type and status rules of GCMUtils.sendGCMNotification. */
@RunWith(RobolectricTestRunner.class)
public class GCMUtilsTest {

	private Application app;
	private ShadowNotificationManager notifications;

	/**
	 * Runs before each test; the stored status APPROVED is the starting value the status
	 * assertions compare against.
	 */
	@Before
	public void approved() {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
		PreferencesUtils.saveUserStatus(app, "APPROVED");
	}

	/** "order" (any case) raises the badge per message; an unknown type only posts the pharmacy's message. */
	@Test
	public void messageTypes() throws Exception {
		// "order" and "Order" differ only in case, and both are expected to raise the badge, so
		// the count reaches 2.
		send("type", "order");
		send("type", "Order");
		assertEquals(2, PreferencesUtils.getNotificationCount(app));
		Notification order = notifications.getNotification(NotificationType.GCM_ORDER_STATUS_CHANGED.ordinal());
		assertEquals("Your order status has changed", order.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("GCM_ORDER_STATUS_CHANGED", order.getChannelId());
		// The tap intent is expected to carry the NotificationType itself as the serializable
		// extra "notificationSource".
		assertEquals(NotificationType.GCM_ORDER_STATUS_CHANGED,
				shadowOf(order.contentIntent).getSavedIntent().getSerializableExtra("notificationSource"));

		// An unknown type with status REMOVED: the lines below expect the status to stay APPROVED,
		// the count to stay at 2 and no text to be stored, so status and text handling apply only
		// to generic messages.
		send("type", "survey", "status", "REMOVED", "text", "Ignored");
		Notification other = notifications.getNotification(NotificationType.GCM_CUSTOM_MESSAGE.ordinal());
		assertEquals("Message from the pharmacy", other.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("GCM_CUSTOM_MESSAGE", other.getChannelId());
		assertEquals(2, PreferencesUtils.getNotificationCount(app));
		assertEquals("APPROVED", PreferencesUtils.getUserStatus(app));
		assertEquals("", PreferencesUtils.getOrderMessagesNotifications(app));

		// Once branding with a pharmacy name is saved, the custom-message title is expected to use
		// that name in place of "the pharmacy".
		PreferencesUtils.saveBranding(app, GsonParser.parse("{\"pharmacy_name\":\"High Street Pharmacy\"}", BrandingData.class));
		send("type", "generic", "text", "Your flu jab is due");
		send("type", "GENERIC", "text", "We are closed on Monday");
		assertEquals("Message from High Street Pharmacy", notifications.getNotification(NotificationType.GCM_CUSTOM_MESSAGE.ordinal())
				.extras.getString(Notification.EXTRA_TITLE));
		// Each generic message's text is appended and followed by a blank line, so the two sends
		// give "A\n\nB\n\n".
		assertEquals("Your flu jab is due\n\nWe are closed on Monday\n\n", PreferencesUtils.getOrderMessagesNotifications(app));
		// Generic messages are expected to leave the badge count at 2.
		assertEquals(2, PreferencesUtils.getNotificationCount(app));
	}

	/** A generic message's status: REMOVED and REJECTED are kept, RESTORED becomes APPROVED, others leave it. */
	@Test
	public void genericMessageStatuses() throws Exception {
		// Rows run in order on shared state, each as {sent status, expected status after}.
		// "restored" in lower case expecting APPROVED shows the match ignores case. The last row
		// sends APPROVED after REJECTED and expects REJECTED to remain.
		String[][] cases = {{"REMOVED", "REMOVED"}, {"restored", "APPROVED"}, {"REJECTED", "REJECTED"}, {"APPROVED", "REJECTED"}};
		for (String[] c : cases) {
			send("type", "generic", "status", c[0], "text", "Status " + c[0]);
			assertEquals(c[0], c[1], PreferencesUtils.getUserStatus(app));
		}
	}

	/**
	 * Arguments alternate key then value, so an even count is expected.
	 */
	private void send(String... data) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < data.length; i += 2) {
			bundle.putString(data[i], data[i + 1]);
		}
		GCMUtils.sendGCMNotification(app, bundle);
	}
}
