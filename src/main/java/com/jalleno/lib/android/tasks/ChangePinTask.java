/*
 * Sends a new PIN to the server in the background behind a non-cancelable "please wait" dialog;
 * BaseAsyncTask delivers the response or routes the stored exception.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.ws.BaseJsonResponse;
import com.jalleno.lib.android.ws.SyncHttpRequester;

public class ChangePinTask extends BaseAsyncTask {
	private final String newPin;

	public ChangePinTask(Context context, AsyncTaskListener taskListener, String newPin) {
		super(context, null, context.getString(R.string.please_wait), true, false, taskListener);
		this.newPin = newPin;
	}

	@Override
	protected Object doInBackground(Object... params) {
		BaseJsonResponse response = null;
		try {
			// The new PIN is sent as given, with no checks in this task.
			response = SyncHttpRequester.getInstance().changePin(context, newPin);
		} catch (Exception e) {
			setException(e);
		}
		return response;
	}
}
