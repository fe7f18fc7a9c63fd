/*
 * Forwards the received broadcast to ResetRemindersIntentService, which rebuilds every reminder;
 * the intent is retargeted in place rather than copied.
 */
package com.jalleno.lib.android.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.jalleno.lib.android.services.ResetRemindersIntentService;

public class OnBootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(),  ResetRemindersIntentService.class.getName());
		// The service never reads the intent's contents, so any broadcast reaching here triggers
		// the same reset.
		ResetRemindersIntentService.enqueueWork(context, (intent.setComponent(comp)));
	}
}
