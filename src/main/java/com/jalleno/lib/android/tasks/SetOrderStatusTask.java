package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.models.ws.ResponseOrderStatus;
import com.jalleno.lib.android.ws.SyncHttpRequester;

/**
 * Changes the status of one order on the server. The status string is passed through unchecked.
 */
public class SetOrderStatusTask extends BaseAsyncTask {

	private final long orderId;
	private final String status;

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
	 */
	public SetOrderStatusTask(Context context, String title, String message, boolean dialogVisible, boolean cancelable,
			AsyncTaskListener listener, long orderId, String status) {
		super(context, title, message, dialogVisible, cancelable, listener);
		this.orderId = orderId;
		this.status = status;
	}

	@Override
	protected Object doInBackground(Object... params) {
		ResponseOrderStatus response = null;
		try {
			response = SyncHttpRequester.getInstance().setOrderStatus(context, orderId, status);
		} catch (Exception e) {
			setException(e);
		}
		// null if the call threw, with the cause stored by setException.
		return response;
	}
}
