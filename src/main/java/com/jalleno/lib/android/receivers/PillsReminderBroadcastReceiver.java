/*
 * Takes the reminder out of an alarm intent and hands it to PillsReminderIntentService to post the
 * notification.
 */
package com.jalleno.lib.android.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalleno.lib.android.models.general.Reminder;
import com.jalleno.lib.android.services.PillsReminderIntentService;

public class PillsReminderBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The reminder arrives nested in a Bundle extra named "bundle"; if that extra is missing,
		// getSerializable throws a NullPointerException here.
		Bundle bundle = intent.getBundleExtra("bundle");
		Reminder selectedReminder = (Reminder) bundle.getSerializable("selectedReminder");
		// Flattens the payload: the nested bundle is removed and the reminder goes back in as a
		// top-level "selectedReminder" extra on the same intent.
		intent.removeExtra("bundle");
		intent.putExtra("selectedReminder", selectedReminder);
		ComponentName comp = new ComponentName(context.getPackageName(),  PillsReminderIntentService.class.getName());
		PillsReminderIntentService.enqueueWork(context, (intent.setComponent(comp)));
	}
}
