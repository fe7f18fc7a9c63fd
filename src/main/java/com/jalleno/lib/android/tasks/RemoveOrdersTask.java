package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.models.ws.ResponseOrders;
import com.jalleno.lib.android.ws.SyncHttpRequester;

import java.util.ArrayList;

/**
 * Asks the server to remove the given orders for the account identified by email and PIN.
 */
public class RemoveOrdersTask extends BaseAsyncTask {

	private final String email;
	private final String pin;
	private final ArrayList<Long> orderIds;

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
	public RemoveOrdersTask(Context context, String title, String message, boolean dialogVisible, boolean cancelable,
			AsyncTaskListener listener, String email, String pin, ArrayList<Long> orderIds) {
		super(context, title, message, dialogVisible, cancelable, listener);
		this.email = email;
		this.pin = pin;
		// The list is kept by reference, so changes the caller makes before the task runs are what
		// gets sent.
		this.orderIds = orderIds;
	}

	@Override
	protected Object doInBackground(Object... params) {
		ResponseOrders response = null;
		try {
			response = SyncHttpRequester.getInstance().removeOrders(context, email, pin, orderIds);
		} catch (Exception e) {
			setException(e);
		}
		// null when the request failed; the cause is recorded with setException.
		return response;
	}
}
