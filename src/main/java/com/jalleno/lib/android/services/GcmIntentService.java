/*
 * Background job that turns a received cloud message into a user notification. It checks the
 * message type and the stored registration id, then passes the message extras to GCMUtils.
 */
package com.jalleno.lib.android.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalleno.lib.android.utils.GCMUtils;

public class GcmIntentService extends JobIntentService {
	/**
	 * JobIntentService requires the same job id for every enqueue of one service class; the three
	 * services here use the distinct ids 1518, 1519 and 1520.
	 */
	private static final int JOB_INTENT_SERVICE_ID = 1518;
	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	public static void enqueueWork(Context context, Intent intent) {
		enqueueWork(context, GcmIntentService.class, JOB_INTENT_SERVICE_ID, intent);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		Bundle extras = intent.getExtras();
		// Only plain data messages with extras pass; other types reported by getMessageType, such
		// as send errors or deleted messages, are dropped silently.
		if ((extras != null) && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			// send notification to user only if it is already registered
			if (!TextUtils.isEmpty(GCMUtils.getRegistrationId(this))) {
				GCMUtils.sendGCMNotification(this, extras);
			}
		}
	}
}
