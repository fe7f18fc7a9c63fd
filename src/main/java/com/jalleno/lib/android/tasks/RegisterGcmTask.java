/*
 * Registers the device with GCM in the background and stores the returned id through GCMUtils. The
 * task's result is null on every path, so callers learn of failure only through the exception
 * given to setException.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.utils.GCMUtils;

public class RegisterGcmTask extends BaseAsyncTask {

	public RegisterGcmTask(Context context, boolean showAlertOnActionBar, AsyncTaskListener listener) {
		super(context, showAlertOnActionBar, listener);
	}

	public RegisterGcmTask(Context context, String title, String message, boolean dialogIsVisible,
			boolean dialogIsCancelable, AsyncTaskListener listener) {
		super(context, title, message, dialogIsVisible, dialogIsCancelable, listener);
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			String registrationId = GCMUtils.registerToGCM(context);
			GCMUtils.setRegistrationId(context, registrationId);
		} catch (Exception e) {
			setException(e);
		}
		return null;
	}
}
