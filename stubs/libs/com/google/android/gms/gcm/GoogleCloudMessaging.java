/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (the host is
 * absent on these machines). register makes a registration id and keeps it for the app install;
 * a pushed message's type is read from the intent's "message_type" extra (none means a data
 * message).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	/** Type of a data message sent to the app */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	/** Intent extra that holds a delivered message's type */
	private static final String EXTRA_MESSAGE_TYPE = "message_type";
	private static final String PREFERENCES = "gcm_stand_in";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(final Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(final Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Registers the app with the given senders and returns its registration id. The id is made on
	 * the first registration and kept, so later registrations with the same senders return it again.
	 */
	public synchronized String register(final String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
			throw new IOException("INVALID_SENDER");
		}
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		final String key = "registration_id_" + TextUtils.join(",", senderIds);
		String registrationId = preferences.getString(key, null);
		if (registrationId == null) {
			registrationId = senderIds[0] + ":" + UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(key, registrationId).apply();
		}
		return registrationId;
	}

	/**
	 * @return the type of the message the intent delivers; MESSAGE_TYPE_MESSAGE when it names none
	 */
	public String getMessageType(final Intent intent) {
		final String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
