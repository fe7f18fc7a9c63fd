/*
 * Builds and posts a single notification with sound, a green LED and auto-cancel, where a tap
 * fires the caller's PendingIntent. On Android O and later it first creates a channel whose id is
 * the NotificationType name and whose visible name is a string resource picked by type. The
 * notification id is either random or fixed per type, which decides whether a new post replaces
 * one already shown.
 */
package com.jalleno.lib.android.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.jalleno.lib.R;

import java.util.Random;

public class NotificationUtils {
	public static final int NOTIFICATION_LED_ON_TIME = 1000;
	public static final Random RANDOM_NUMBER_CHOOSER = new Random(
			System.currentTimeMillis());

	public static void sendNotification(Context context, String title,
			String tickerMessage, String msg, PendingIntent contentIntent,
			boolean randomId, NotificationType type) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);

		mBuilder.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title).setAutoCancel(true)
				.setContentIntent(contentIntent).setContentText(msg)
				.setTicker(tickerMessage);

		mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
		// The LED blinks 1000 ms on, then 1000 ms off.
		mBuilder.setLights(Color.GREEN, NOTIFICATION_LED_ON_TIME,
				NOTIFICATION_LED_ON_TIME);

		// send notification
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		String channelName = getChannelName(context,type);
		registerChannelIfNeeded(manager, mBuilder, type, channelName);

		// With randomId false the id is the type's ordinal, so REMINDER always uses 0 and a new
		// reminder replaces the one on screen; a random id leaves earlier notifications in place.
		manager.notify(randomId ? RANDOM_NUMBER_CHOOSER.nextInt() : type.ordinal(),
				mBuilder.build());
	}

	private static void registerChannelIfNeeded(NotificationManager manager, NotificationCompat.Builder mBuilder, NotificationType type, String channelName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists is allowed, so this runs on every send; the
			// builder must carry the same channel id, or O and later will not show the
			// notification.
			NotificationChannel orderAndRemindersChannel = new NotificationChannel(type.name(), channelName, NotificationManager.IMPORTANCE_DEFAULT);
			manager.createNotificationChannel(orderAndRemindersChannel);
			mBuilder.setChannelId(type.name());
		}
	}

	private static String getChannelName(Context context, NotificationType type) {
		if(type == NotificationType.REMINDER) {
			return context.getString(R.string.pills_notification_channel_name);
		} else if (type == NotificationType.GCM_ORDER_STATUS_CHANGED) {
			return context.getString(R.string.order_status_changed_notification_channel_name);
		} else {
			return context.getString(R.string.message_from_the_pharmacy_notification_channel);
		}
	}

	public enum NotificationType {
		REMINDER,
		GCM_CUSTOM_MESSAGE,
		GCM_ORDER_STATUS_CHANGED
	}
}
