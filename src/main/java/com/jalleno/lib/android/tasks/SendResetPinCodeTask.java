/*
 * Requests a PIN reset code for the given email in the background through SyncHttpRequester. It
 * returns the response, or null when the call throws and the exception is passed to setException.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.models.ws.BaseJsonResponse;
import com.jalleno.lib.android.ws.SyncHttpRequester;

public class SendResetPinCodeTask extends BaseAsyncTask {

	private final String email;

	public SendResetPinCodeTask(Context context, String title, String message, boolean dialogVisible,
			boolean cancelable, AsyncTaskListener listener, String email) {
		super(context, title, message, dialogVisible, cancelable, listener);
		this.email = email;
	}

	@Override
	protected Object doInBackground(Object... params) {
		BaseJsonResponse response = null;
		try {
			response = SyncHttpRequester.getInstance().resetPinCode(context, email);
		} catch (Exception e) {
			setException(e);
		}
		return response;
	}
}
