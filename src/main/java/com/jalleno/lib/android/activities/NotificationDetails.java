package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.utils.NotificationUtils.NotificationType;
import com.jalleno.lib.android.utils.PreferencesUtils;

/**
 * Opened from every notification, with the extra NOTIFICATION_SOURCE. Shows the texts stored for
 * that source (pill reminders, order status changes or messages from the pharmacy) and clears
 * them, so each text is shown once.
 */
public class NotificationDetails extends BaseFragmentActivity {

    public static final String NOTIFICATION_SOURCE = "notificationSource";
    private static final String SHOWN_TEXT = "shownText";

    private TextView txtNotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_details);
        txtNotifications = (TextView) findViewById(R.id.txt_notification_details);

        // The stored texts were cleared when first shown, so a recreated screen shows them again
        // from its saved state.
        if (savedInstanceState != null && savedInstanceState.containsKey(SHOWN_TEXT)) {
            setScreenTitle(getTitleForSource(getIntent()));
            txtNotifications.setText(savedInstanceState.getString(SHOWN_TEXT));
        } else {
            showNotifications(getIntent());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SHOWN_TEXT, txtNotifications.getText().toString());
    }

    @Override
    public void handleNewIntent(Intent intent) {
        super.handleNewIntent(intent);
        // Notifications start this screen with SINGLE_TOP, so a later one arrives here.
        showNotifications(intent);
    }

    private void showNotifications(Intent intent) {
        NotificationType source = (NotificationType) intent.getSerializableExtra(NOTIFICATION_SOURCE);
        String text;
        if (source == NotificationType.REMINDER) {
            text = PreferencesUtils.getPillsNotifications(this);
            PreferencesUtils.clearPillsNotifications(this);
        } else if (source == NotificationType.GCM_ORDER_STATUS_CHANGED) {
            text = PreferencesUtils.getOrderNotifications(this);
            PreferencesUtils.clearOrderNotifications(this);
            if (TextUtils.isEmpty(text)) {
                text = getString(R.string.order_status_changed);
            }
        } else {
            text = PreferencesUtils.getOrderMessagesNotifications(this);
            PreferencesUtils.clearOrderMessageNotifications(this);
        }

        setScreenTitle(getTitleForSource(intent));
        if (TextUtils.isEmpty(text.trim())) {
            txtNotifications.setText(getString(R.string.notification_details_empty));
        } else {
            txtNotifications.setText(text.trim());
        }
    }

    private String getTitleForSource(Intent intent) {
        if (intent.getSerializableExtra(NOTIFICATION_SOURCE) == NotificationType.REMINDER) {
            return getString(R.string.pills_reminder);
        }
        return getString(R.string.message_from_the_pharmacy);
    }
}
