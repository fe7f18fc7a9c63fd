/*
 * Receives incoming cloud messages and forwards each one to GcmIntentService, so the message is
 * handled as queued background work instead of inside onReceive.
 */
package com.jalleno.lib.android.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalleno.lib.android.services.GcmIntentService;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	protected String TAG = getClass().getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("GCM", "I've recieved the message");
		// setComponent retargets and returns the same intent, so the received intent itself is
		// what gets enqueued for the service.
		ComponentName comp = new ComponentName(context.getPackageName(),  GcmIntentService.class.getName());
	    // Hand the message over to the intent service.
	    GcmIntentService.enqueueWork(context, (intent.setComponent(comp)));
	}
}
