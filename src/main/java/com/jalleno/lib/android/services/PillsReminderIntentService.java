/*
 * Job service that posts a pill reminder notification, built from the intent that
 * PillsReminderBroadcastReceiver enqueues with the reminder under "selectedReminder".
 */
package com.jalleno.lib.android.services;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.jalleno.lib.android.utils.ReminderUtils;

public class PillsReminderIntentService  extends JobIntentService {
	/**
	 * Fixed job id that every enqueue of this class reuses, distinct from the GCM and reset
	 * services' ids.
	 */
	private static final int JOB_INTENT_SERVICE_ID = 1519;
	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	public static void enqueueWork(Context context, Intent intent) {
		enqueueWork(context, PillsReminderIntentService.class, JOB_INTENT_SERVICE_ID, intent);
	}
	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		ReminderUtils.sendPillsNotification(this, intent);
	}

}
