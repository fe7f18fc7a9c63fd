/*
 * Retrieves information for one pharmacy by id in the background and delivers the response through
 * the listener; one constructor shows the action-bar spinner, the other an optional dialog.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.models.ws.ResponsePharmacyInformations;
import com.jalleno.lib.android.ws.SyncHttpRequester;

public class GetPharmacyInformationsTask extends BaseAsyncTask {
	private final String pharmacyId;

	/**
	 * Action-bar variant, with no dialog and no cancel option.
	 */
	public GetPharmacyInformationsTask(Context context, boolean showAlertOnActionBar, AsyncTaskListener taskListener, String pharmacyId) {
		super(context, showAlertOnActionBar, taskListener);
		this.pharmacyId = pharmacyId;
	}

	/**
	 * Dialog variant; the caller controls whether the dialog appears and whether it can cancel the
	 * task.
	 */
	public GetPharmacyInformationsTask(Context context, String alertTitle, String alertMessage, boolean showAlertDialog, boolean cancelable, AsyncTaskListener taskListener, String pharmacyId) {
		super(context, alertTitle, alertMessage, showAlertDialog, cancelable, taskListener);
		this.pharmacyId = pharmacyId;
	}

	@Override
	protected Object doInBackground(Object... params) {
		ResponsePharmacyInformations response = null;
		try {
			// On failure the response stays null and the stored exception is routed by
			// BaseAsyncTask instead of reaching onSuccess.
			response = SyncHttpRequester.getInstance().getPharmacyInformations(context, pharmacyId);
		} catch (Exception e) {
			setException(e);
		}
		return response;
	}
}
