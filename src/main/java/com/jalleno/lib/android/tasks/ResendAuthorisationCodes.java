/*
 * Asks SyncHttpRequester to resend authorisation codes while a non-cancelable "please wait" dialog
 * with no title is shown. It returns the response, or null once an exception has gone to
 * setException.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.ws.BaseJsonResponse;
import com.jalleno.lib.android.ws.SyncHttpRequester;

public class ResendAuthorisationCodes extends BaseAsyncTask {

	public ResendAuthorisationCodes(Context context, AsyncTaskListener listener) {
		super(context, null, context.getString(R.string.please_wait), true, false, listener);
	}

	@Override
	protected Object doInBackground(Object... params) {
		BaseJsonResponse response = null;
		try {
			response = SyncHttpRequester.getInstance().resendAuthorisationCodes(context);
		} catch (Exception e) {
			setException(e);
		}
		return response;
	}
}
