/*
 * Job service, enqueued by OnBootBroadcastReceiver, that re-creates every stored reminder; the
 * incoming intent is not read.
 */
package com.jalleno.lib.android.services;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.jalleno.lib.android.utils.ReminderUtils;

public class ResetRemindersIntentService  extends JobIntentService {
	/**
	 * Fixed job id that every enqueue of this class must reuse.
	 */
	private static final int JOB_INTENT_SERVICE_ID = 1520;
	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	public static void enqueueWork(Context context, Intent intent) {
		enqueueWork(context, ResetRemindersIntentService.class, JOB_INTENT_SERVICE_ID, intent);
	}
	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		ReminderUtils.restartAllReminders(this);
	}
}
