/*
 * Sends a nomination to the server in the background and hands the resulting user details to the
 * listener, with an optional dialog that the caller may make cancelable.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.models.ws.Nomination;
import com.jalleno.lib.android.models.ws.ResponseUserDetails;
import com.jalleno.lib.android.ws.SyncHttpRequester;

public class GetNominationTask extends BaseAsyncTask {
	private final Nomination nomination;

	public GetNominationTask(Context context, String alertTitle, String alertMessage, boolean showAlertDialog, boolean cancelable, AsyncTaskListener taskListener, Nomination nomination) {
		super(context, alertTitle, alertMessage, showAlertDialog, cancelable, taskListener);
		this.nomination = nomination;
	}

	@Override
	protected Object doInBackground(Object... params) {
		ResponseUserDetails response = null;
		try {
			// On failure the response stays null and BaseAsyncTask routes the stored exception,
			// which may open an account-state screen instead.
			response = SyncHttpRequester.getInstance().sendNomination(context, nomination);
		} catch (Exception e) {
			setException(e);
		}
		return response;
	}
}
