/*
 * Registers the device with Google Cloud Messaging, stores the registration id together with the
 * app version it was obtained under, and turns incoming message bundles into local notifications.
 * getRegistrationId treats an id saved under another app version as absent, so callers register
 * again after an update and then save the new id through setRegistrationId. sendGCMNotification
 * branches on the bundle's "type": order messages increment a stored count and post an event,
 * while generic messages may update the stored user status and store the message text. Every
 * branch ends in a notification that opens NotificationDetails.
 */
package com.jalleno.lib.android.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.NotificationDetails;
import com.jalleno.lib.android.models.events.OrderStatusChangedEvent;
import com.jalleno.lib.android.models.exceptions.NetworkException;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.utils.NotificationUtils.NotificationType;

public class GCMUtils {

    public enum GCMState{
        SUPPORTED,
        UNSUPPORTED,
        PLAY_SERVICES_NOT_INSTALLED;
    }

    public static String registerToGCM(Context context) throws Exception {
        // Connectivity is checked first so that a missing connection surfaces as a
        // NetworkException with the check-internet message.
        if(!Utils.isNetworkAvailable(context)){
            throw new NetworkException(context.getString(R.string.please_check_internet));
        }

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        // GoogleCloudMessaging.register blocks until it gets an answer, so this method must run
        // off the main thread; the sender id comes from a string resource.
        return gcm.register(context.getString(R.string.google_cloud_messaging_api_key));
    }

    public static void setRegistrationId(Context context, String registrationId) {
        int appVersion = Utils.getAppVersion(context);

        PreferencesUtils.saveGCMData(context, registrationId, appVersion);
    }

    public static String getRegistrationId(Context context) {
        String gcmRegistrationId = PreferencesUtils.getGCMRegistrationId(context);
        if (gcmRegistrationId == null) {
            return null;
        }

        final int registeredVersion = PreferencesUtils.getGCMRegisteredAppVersion(context);
        int currentVersion = Utils.getAppVersion(context);
        // Example: an id saved at app version 12 while the app now runs version 13 returns null,
        // which prompts a new registration.
        if (registeredVersion != currentVersion) {
            return null;
        }

        return gcmRegistrationId;
    }

    public static void sendGCMNotification(Context context, Bundle data) {

        Intent detailsIntent = new Intent(context, NotificationDetails.class);
        // SINGLE_TOP reuses a NotificationDetails already at the top of the stack instead of
        // starting a second one.
        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String text = context.getString(R.string.message_from_the_pharmacy);
        NotificationType notificationType;

        // Matched without regard to case; a missing or unrecognised type takes the last branch,
        // which keeps the default text.
        String type = data.getString("type");

        if ("order".equalsIgnoreCase(type)) {
            notificationType = NotificationType.GCM_ORDER_STATUS_CHANGED;
            text = context.getString(R.string.order_status_changed);

            StringBuilder orderNotificationsBuilder = new StringBuilder();

            int notificationsCount = PreferencesUtils.getNotificationCount(context);
            // Stores the previous count plus one.
            PreferencesUtils.saveNotificationCount(context, notificationsCount + 1);
            PreferencesUtils.saveOrderNotifications(context, orderNotificationsBuilder.toString());

            // Tells event-bus subscribers that an order status has changed.
            Utils.getDefaultEventBus().post(new OrderStatusChangedEvent(true));
        } else if ("generic".equalsIgnoreCase(type)) {
            String status = data.getString("status");
            // RESTORED is stored as APPROVED; any other status leaves the stored status unchanged.
            if ("REMOVED".equalsIgnoreCase(status)) {
                PreferencesUtils.saveUserStatus(context, "REMOVED");
            } else if (("RESTORED".equalsIgnoreCase(status))) {
                PreferencesUtils.saveUserStatus(context, "APPROVED");
            } else if (("REJECTED".equalsIgnoreCase(status))) {
                PreferencesUtils.saveUserStatus(context, "REJECTED");
            }

            notificationType = NotificationType.GCM_CUSTOM_MESSAGE;

            BrandingData brandingData = PreferencesUtils.getBranding(context);
            // Without a stored pharmacy name the default text is used; otherwise the text becomes
            // the message_from string followed by the name.
            if (brandingData == null || TextUtils.isEmpty(brandingData.getPharmacyName())) {
                text = context.getString(R.string.message_from_the_pharmacy);
            } else {
                text = context.getString(R.string.message_from) + " " + brandingData.getPharmacyName();
            }

            // A missing "text" key concatenates as the string "null".
            PreferencesUtils.saveOrderMessagesNotifications(context, data.getString("text") + "\n\n");
        } else {
            notificationType = NotificationType.GCM_CUSTOM_MESSAGE;
        }

        detailsIntent.putExtra("notificationSource", notificationType);

        // A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // overwrite the extras of an earlier notification's intent unless the same number is drawn
        // again.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NotificationUtils.RANDOM_NUMBER_CHOOSER.nextInt(), detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationUtils.sendNotification(context, text, text, context.getString(R.string.tap_to_see_more), pendingIntent, false, notificationType);
    }

}
