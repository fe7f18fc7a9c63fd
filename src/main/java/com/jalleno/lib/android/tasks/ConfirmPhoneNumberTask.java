/*
 * Submits an authorisation code for phone confirmation in the background, showing a non-cancelable
 * dialog with the caller's title and message while it runs.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.models.ws.BaseJsonResponse;
import com.jalleno.lib.android.ws.SyncHttpRequester;

public class ConfirmPhoneNumberTask extends BaseAsyncTask {
	private final String authorisationCode;

	public ConfirmPhoneNumberTask(Context context, String alertTitle, String alertMessage, AsyncTaskListener taskListener, String authorisationCode) {
		// Uses the dialog-mode base constructor: showAlertDialog is true and cancelable is false,
		// whatever the caller wants.
		super(context, alertTitle, alertMessage, true, false, taskListener);
		this.authorisationCode = authorisationCode;
	}

	@Override
	protected Object doInBackground(Object... params) {
		BaseJsonResponse response = null;
		try {
			response = SyncHttpRequester.getInstance().sendAuthorisationCode(context, authorisationCode);
		} catch (Exception e) {
			setException(e);
		}
		return response;
	}
}
