/*
 * Background task that sends the terms acceptance request and reports the response through
 * BaseAsyncTask's listener callbacks, showing a non-cancelable "please wait" dialog meanwhile.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.ws.BaseJsonResponse;
import com.jalleno.lib.android.ws.SyncHttpRequester;

public class AcceptTermsTask extends BaseAsyncTask {

	public AcceptTermsTask(Context context, AsyncTaskListener taskListener) {
		super(context, null, context.getString(R.string.please_wait), true, false, taskListener);
	}

	@Override
	protected Object doInBackground(Object... params) {
		BaseJsonResponse response = null;
		// A thrown exception is stored, not rethrown, so onPostExecute routes it to error handling
		// and the null response is never delivered as a success.
		try {
			response = SyncHttpRequester.getInstance().acceptTerms(context);
		} catch (Exception e) {
			setException(e);
		}
		return response;
	}
}
