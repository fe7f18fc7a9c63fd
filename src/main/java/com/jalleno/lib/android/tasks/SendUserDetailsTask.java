package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.models.ws.Nomination;
import com.jalleno.lib.android.models.ws.ResponseUserDetails;
import com.jalleno.lib.android.ws.SyncHttpRequester;

/**
 * Sends the nomination to the server. Unlike GetUserDetailsTask, nothing is written to preferences
 * here.
 */
public class SendUserDetailsTask extends BaseAsyncTask {

	private final Nomination nomination;

	/**
	 * 
	 * @param context
	 *            Context of your activity
	 * @param title
	 *            Title of the dialog (if dialog is not visible, set it to null)
	 * @param message
	 *            Message of the dialog (if dialog is not visible, set it to null)
	 * @param dialogVisible
	 *            Set if show a dialog while the task is running
	 * @param cancelable
	 *            Set if while the dialog is visible user can cancel the task
	 * @param listener
	 *            Callback interface to get the response of the task
	 * @param nomination
	 *            Object that contains the user details to send to the Server in the form of <code>Nomination</code>
	 */
	public SendUserDetailsTask(Context context, String title, String message, boolean dialogVisible, boolean cancelable,
			AsyncTaskListener listener, Nomination nomination) {
		super(context, title, message, dialogVisible, cancelable, listener);
		this.nomination = nomination;
	}

	@Override
	protected Object doInBackground(Object... params) {
		ResponseUserDetails responseUserDetails = null;
		try {
			responseUserDetails = SyncHttpRequester.getInstance().sendUserDetails(context, nomination);
		} catch (Exception e) {
			setException(e);
		}
		// null when sending failed, so callers should check the recorded exception before using
		// it.
		return responseUserDetails;
	}

}
