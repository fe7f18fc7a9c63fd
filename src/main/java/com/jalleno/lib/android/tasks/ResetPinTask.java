/*
 * Sends an email, a code and a new PIN to the reset PIN call of SyncHttpRequester in the
 * background. The dialog options are passed straight to the base task. It returns the response, or
 * null after any exception is handed to setException.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.models.ws.BaseJsonResponse;
import com.jalleno.lib.android.ws.SyncHttpRequester;

public class ResetPinTask extends BaseAsyncTask {

	private final String email;
	private final String code;
	private final String pin;

	public ResetPinTask(Context context, String title, String message, boolean dialogVisible, boolean cancelable,
			AsyncTaskListener listener, String email, String code, String pin) {
		super(context, title, message, dialogVisible, cancelable, listener);
		this.email = email;
		this.code = code;
		this.pin = pin;
	}

	@Override
	protected Object doInBackground(Object... params) {
		BaseJsonResponse response = null;
		try {
			response = SyncHttpRequester.getInstance().resetPin(context, email, code, pin);
		} catch (Exception e) {
			setException(e);
		}
		return response;
	}
}
