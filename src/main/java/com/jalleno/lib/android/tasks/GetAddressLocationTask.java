/*
 * Looks up a LatLng for a text address in the background and passes it to the listener; the caller
 * picks action-bar or dialog progress, and the dialog cannot be cancelled.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.jalleno.lib.android.ws.SyncHttpRequester;

public class GetAddressLocationTask  extends BaseAsyncTask {
	private final String address;

	public GetAddressLocationTask(Context context, String alertTitle, String alertMessage, boolean showAlertOnActionBar, boolean showAlertDialog, AsyncTaskListener taskListener, String address) {
		super(context, alertTitle, alertMessage, showAlertOnActionBar, showAlertDialog, false, taskListener);
		this.address = address;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Stays null if the lookup throws; the stored exception then goes to error handling
		// instead of onSuccess.
		LatLng response = null;
		try {
			response = SyncHttpRequester.getInstance().getGeolocationFromAddress(address, context);
		} catch (Exception e) {
			setException(e);
		}
		return response;
	}
}
