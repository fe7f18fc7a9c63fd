/*
 * Fetches the drugs database response in the background, behind an optional dialog that the caller
 * may make cancelable; the listener gets the response or the exception through BaseAsyncTask.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.models.ws.ResponseDrugsDB;
import com.jalleno.lib.android.ws.SyncHttpRequester;

public class GetDrugsDBTask extends BaseAsyncTask {

	public GetDrugsDBTask(Context context, String alertTitle, String alertMessage, boolean showAlertDialog, boolean cancelable, AsyncTaskListener taskListener) {
		super(context, alertTitle, alertMessage, showAlertDialog, cancelable, taskListener);
	}

	@Override
	protected Object doInBackground(Object... params) {
		ResponseDrugsDB response = null;
		try {
			response = SyncHttpRequester.getInstance().getDrugsDB(context);
		} catch (Exception e) {
			setException(e);
		}
		return response;
	}

	/**
	 * Only delegates to the base, so the result and error handling are unchanged.
	 */
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
	}
}
