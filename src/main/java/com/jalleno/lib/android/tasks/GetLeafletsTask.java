/*
 * Fetches the leaflets for a category, choosing one of four server queries from its search type:
 * patient or patient-plus leaflets, each looked up by starting letter or by keyword. Depending on
 * the constructor, progress shows in a dialog or in the action bar.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.models.general.Category;
import com.jalleno.lib.android.models.general.Leaflet;
import com.jalleno.lib.android.ws.SyncHttpRequester;

import java.util.ArrayList;

public class GetLeafletsTask extends BaseAsyncTask {
	private final Category category;

	public GetLeafletsTask(Context context, String alertTitle, String alertMessage, boolean showAlertDialog, boolean cancelable, AsyncTaskListener taskListener, Category category) {
		super(context, alertTitle, alertMessage, showAlertDialog, cancelable, taskListener);
		this.category = category;
	}

	public GetLeafletsTask(Context context, boolean showAlertOnActionBar, AsyncTaskListener taskListener, Category category) {
		super(context, showAlertOnActionBar, taskListener);
		this.category = category;
	}

	@Override
	protected Object doInBackground(Object... params) {
		ArrayList<Leaflet> response = null;
		try {
			// Any other search type leaves the response null with no exception, so onSuccess
			// receives null. A null category or search type throws here, and that is reported as a
			// failure.
			switch (category.getLeafletSearchType()) {
			// Letter cases read category.getLetter() and keyword cases read category.getKeyword();
			// the other field is not used.
			case PATIENT_BY_A_Z:
				response = SyncHttpRequester.getInstance().getPatientLeafletsByLetter(category.getLetter(), context);
				break;
			case PATIENT_BY_KEYWORD:
				response = SyncHttpRequester.getInstance().getPatientLeafletsByKeyword(category.getKeyword(), context);
				break;
			case PATIENT_PLUS_BY_A_Z:
				response = SyncHttpRequester.getInstance().getPatientPlusLeafletsByLetter(category.getLetter(), context);
				break;
			case PATIENT_PLUS_BY_KEYWORD:
				response = SyncHttpRequester.getInstance().getPatientPlusLeafletsByKeyword(category.getKeyword(), context);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			setException(e);
		}
		return response;
	}
}
