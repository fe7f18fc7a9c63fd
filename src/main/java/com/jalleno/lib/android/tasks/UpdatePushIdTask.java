package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.models.ws.ResponseNotification;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.ws.SyncHttpRequester;

public class UpdatePushIdTask extends BaseAsyncTask {

	private final String pushId;
	/**
	 * This field hides the inherited context, so doInBackground here reads this one. Both are set
	 * from the same constructor argument.
	 */
	private final Context context;

	/**
	 * 
	 * @param context
	 *            Context of your activity
	 * @param showAlertOnActionBar
	 *            Set to show a progress indicator on the action bar while the task is running
	 * @param listener
	 *            Callback interface to get the response of the task
	 * @param pushId
	 *            Push registration id to send to the server
	 */
	public UpdatePushIdTask(Context context, boolean showAlertOnActionBar, AsyncTaskListener listener, String pushId) {
		super(context, showAlertOnActionBar, listener);
		this.context = context;
		this.pushId = pushId;
	}

	@Override
	protected Object doInBackground(Object... params) {
		ResponseNotification responseNotification = null;
		try {
			// The sent flag is set only when the update returns without throwing, so a failed
			// attempt leaves the flag as it was.
			responseNotification = SyncHttpRequester.getInstance().updateGcmRegistrationId(context, pushId);
			// Remember that the id has been sent to the server
			PreferencesUtils.setNominationIdSent(context, true);
		} catch (Exception e) {
			setException(e);
		}
		return responseNotification;
	}

}
