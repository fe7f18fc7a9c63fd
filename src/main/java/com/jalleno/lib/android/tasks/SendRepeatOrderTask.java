package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.models.ws.ResponseOrders;
import com.jalleno.lib.android.ws.SyncHttpRequester;

import java.util.ArrayList;

/**
 * Sends a repeat order for the given prescriptions and returns the server's order response.
 */
public class SendRepeatOrderTask extends BaseAsyncTask {

	private final ArrayList<Repeat> prescriptions;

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
	 * @param prescriptions
	 *            User prescriptions to send the order
	 */
	public SendRepeatOrderTask(Context context, String title, String message, boolean dialogVisible,
			boolean cancelable, AsyncTaskListener listener, ArrayList<Repeat> prescriptions) {
		super(context, title, message, dialogVisible, cancelable, listener);
		// Held by reference and read only when the task runs in the background, so the list should
		// not be changed after execution starts.
		this.prescriptions = prescriptions;
	}

	@Override
	protected Object doInBackground(Object... params) {
		ResponseOrders response = null;
		try {
			response = SyncHttpRequester.getInstance().sendRepeatOrder(context, prescriptions);
		} catch (Exception e) {
			setException(e);
		}
		// null on failure, with the exception recorded by setException.
		return response;
	}
}
