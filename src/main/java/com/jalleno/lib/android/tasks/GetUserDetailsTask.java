package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.exceptions.UserRejectedException;
import com.jalleno.lib.android.models.exceptions.UserRemovedException;
import com.jalleno.lib.android.models.ws.Credentials;
import com.jalleno.lib.android.models.ws.ResponseUserDetails;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.ws.SyncHttpRequester;

/**
 * Fetches the user details and stores them and the PIN in preferences. The task then fails if the
 * account is rejected or removed. Constructors are private, so instances come from getUserDetails.
 */
public class GetUserDetailsTask extends BaseAsyncTask {

	private final Credentials userCredentials;

	/**
	 * 
	 * @param context
	 *            Context of your activity
	 * @param showAlertOnActionBar
	 *            Set to show a progress indicator on the action bar while the task is running
	 * @param listener
	 *            Callback interface to get the response of the task
	 * @param userCredentials
	 *            Object that contains the credentials to do the request
	 */
	private GetUserDetailsTask(Context context, boolean showAlertOnActionBar, AsyncTaskListener listener,
			Credentials userCredentials) {
		super(context, showAlertOnActionBar, listener);
		this.userCredentials = userCredentials;
	}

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
	 * @param userCredentials
	 *            Object that contains the credentials to do the request
	 */
	private GetUserDetailsTask(Context context, String title, String message, boolean dialogVisible,
			boolean cancelable, AsyncTaskListener listener, Credentials userCredentials) {
		super(context, title, message, dialogVisible, cancelable, listener);
		this.userCredentials = userCredentials;
	}

	@Override
	protected Object doInBackground(Object... params) {
		ResponseUserDetails response = null;
		try {
			response = SyncHttpRequester.getInstance().getUserDetails(context, userCredentials);
			// Details, status and PIN are saved before the checks below, so they stay stored even
			// when the account is rejected or removed. If the request throws, nothing is saved and
			// null is returned.
			PreferencesUtils.saveUserDetails(context, response);
			PreferencesUtils.saveUserStatus(context, response.getStatusOfUser());
			PreferencesUtils.savePin(context, userCredentials.getPin());
			// The checks read the preferences just saved, not the response object. Rejected is
			// tested before removed.
			if (isUserRejected(context, response)) {
				// The exception goes to setException like any other failure, and the response is
				// still returned with it.
				throw new UserRejectedException(context.getString(R.string.your_account_has_been_rejected));
			} else if (isUserRemoved(context, response)) {
				throw new UserRemovedException(context
						.getString(R.string.your_account_has_been_removed_please_contact_your_pharmacy));
			}
		} catch (Exception e) {
			setException(e);
		}
		return response;
	}

	/**
	 * This method returns if the user is rejected or not based on the user details preferences
	 * 
	 * @param context
	 *            The context of your activity
	 * @param response
	 *            The object containing the data from the user
	 * @return true if the user is rejected and the nomination is granted
	 */
	private boolean isUserRejected(Context context, ResponseUserDetails response) {
		// Both flags come from preferences. An account counts as rejected only while the
		// nomination is also granted.
		return PreferencesUtils.isUserRejected(context) && PreferencesUtils.isNominationGranted(context);
	}

	/**
	 * This method returns if the user is removed or not based on the user details preferences
	 * 
	 * @param context
	 *            The context of your activity
	 * @param response
	 *            The object containing the data from the user
	 * @return true if the user is removed and the nomination is granted
	 */
	private boolean isUserRemoved(Context context, ResponseUserDetails response) {
		return PreferencesUtils.isUserRemoved(context) && PreferencesUtils.isNominationGranted(context);
	}

	/**
	 * Helper method to create an object <code>GetUserDetailsTask</code>
	 * 
	 * @param context
	 *            Context of your activity
	 * @param isRefreshForm
	 *            Set if the call will be made from the refresh form
	 * @param listener
	 *            Callback interface to get the response of the task
	 * @param userCredentials
	 *            Object that contains the credentials to do the request
	 * @return <code>GetUserDetailsTask</code> object to execute the request.
	 */
	public static GetUserDetailsTask getUserDetails(Context context, boolean isRefreshForm, Credentials userCredentials,
			AsyncTaskListener listener) {
		// From the refresh form the default dialog is used, otherwise a non-cancelable "please wait" dialog
		if (isRefreshForm) {
			return new GetUserDetailsTask(context, true, listener, userCredentials);
		} else {
			return new GetUserDetailsTask(context, null, context.getString(R.string.please_wait), true, false, listener,
					userCredentials);
		}
	}

}
