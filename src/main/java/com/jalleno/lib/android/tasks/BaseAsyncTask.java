/*
 * Base for background tasks: a subclass does its work in doInBackground and records a failure with
 * setException instead of throwing. On the UI thread the base first shows progress, either an
 * action-bar spinner or a modal dialog, then hides it and passes the result or the stored
 * exception on. Network errors and unmatched exceptions go to the listener's onFailure. User
 * disabled, rejected, removed or invalid-PIN exceptions open the matching screen when
 * BaseFragmentActivity allows it, and the listener is then not called. Cancellation hides progress
 * and calls onCancel.
 */
package com.jalleno.lib.android.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.activities.EnterPin;
import com.jalleno.lib.android.activities.UserDisabled;
import com.jalleno.lib.android.activities.UserRemoved;
import com.jalleno.lib.android.activities.YourDetails;
import com.jalleno.lib.android.models.exceptions.InvalidPinException;
import com.jalleno.lib.android.models.exceptions.NetworkException;
import com.jalleno.lib.android.models.exceptions.UserDisabledException;
import com.jalleno.lib.android.models.exceptions.UserRejectedException;
import com.jalleno.lib.android.models.exceptions.UserRemovedException;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

public abstract class BaseAsyncTask extends AsyncTask<Object, String, Object> {
	protected String TAG = getClass().getSimpleName();

	protected Context context;
	private final AsyncTaskListener taskListener;
	/**
	 * Written on the worker thread by setException and read in onPostExecute; a non-null value
	 * means failure whatever result was returned.
	 */
	private Exception exception;

	private final boolean cancelable;
	/**
	 * Not final because the three- and four-argument constructors overwrite it after delegating.
	 */
	private boolean showAlertOnActionBar;
	private final boolean showAlertDialog;
	private final String alertTitle;
	private final String alertMessage;
	/**
	 * Created only in dialog mode; its nullness later decides which indicator hideProgressBars
	 * clears.
	 */
	private ProgressDialog progressDialog;

	private static final int HIDE_PROGRESS_BAR_DELAY = 1000; // 1 sec

	/**
	 * If both showAlertOnActionBar and showAlertDialog are true, onPreExecute shows only the
	 * action-bar spinner.
	 */
	public BaseAsyncTask(Context context, String alertTitle, String alertMessage, boolean showAlertOnActionBar, boolean showAlertDialog, boolean cancelable, AsyncTaskListener taskListener) {
		this.taskListener = taskListener;
		this.context = context;
		this.showAlertOnActionBar = showAlertOnActionBar;
		this.showAlertDialog = showAlertDialog;
		this.alertTitle = alertTitle;
		this.alertMessage = alertMessage;
		this.cancelable = cancelable;
	}

	/**
	 * Action-bar-only setup with no dialog text and no cancel; the flag is assigned after
	 * delegating because the delegate call passes false.
	 */
	public BaseAsyncTask(Context context, boolean showAlertOnActionBar, AsyncTaskListener taskListener) {
		this(context, null, null, false, false, taskListener);
		this.showAlertOnActionBar = showAlertOnActionBar;
	}

	/**
	 * Ends in the same state as the three-argument constructor: only the action-bar flag is set,
	 * with no dialog title or message.
	 */
	public BaseAsyncTask(Context context, String alertMessage, boolean showAlertOnActionBar, AsyncTaskListener taskListener) {
		this(context, null, null, false, false, taskListener);
		this.showAlertOnActionBar = showAlertOnActionBar;
	}

	/**
	 * Dialog-mode setup; the action-bar flag is forced to false.
	 */
	public BaseAsyncTask(Context context, String alertTitle, String alertMessage, boolean showAlertDialog, boolean cancelable, AsyncTaskListener taskListener) {
		this(context, alertTitle, alertMessage, false, showAlertDialog, cancelable, taskListener);
	}

	/**
	 * Called on the UI thread from onPostExecute or onCancelled; at most one callback fires per
	 * run, and none fires when an error opens a screen or the listener is null.
	 */
	public interface AsyncTaskListener<T> {
		void onSuccess(T response);

		void onFailure(Exception e);

		void onCancel();
	}

	@Override
	protected void onPreExecute() {
		// With neither flag set, nothing is shown and the task runs silently.
		if (showAlertOnActionBar) {
			showProgressIndeterminate();
		} else if (showAlertDialog) {
			progressDialog = Utils.showIndeterminateDialog(context, alertTitle, alertMessage, cancelable, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the task with interruption, so onCancelled
					// runs instead of onPostExecute.
					cancel(true);
				}
			});
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Object result) {
		hideProgressBars();
		// A stored exception wins over any result: a task that caught an error and returned null
		// goes to handleErrors, not onSuccess.
		if (exception != null) {
			handleErrors();
		} else {
			onSuccess(result);
		}
		super.onPostExecute(result);
	}

	/**
	 * Meant to be called from doInBackground; the argument must be non-null, because
	 * printStackTrace on null throws a NullPointerException.
	 */
	public void setException(Exception exception) {
		this.exception = exception;
		exception.printStackTrace();
	}

	private void handleErrors() {
		// ExceptionHandler decides whether this counts as a network error; if so, the
		// NetworkException it returns, not the original, reaches the listener.
		NetworkException networkException = ExceptionHandler.checkIfNetworkException(exception, context);
		if (networkException != null) {
			onFailure(networkException);
		} else if ((exception instanceof UserDisabledException) && BaseFragmentActivity.shouldGoToUserDisabledScreen(context)) {
			Intent intent = new Intent(context, UserDisabled.class);
			context.startActivity(intent);
		} else if ((exception instanceof UserRejectedException) && BaseFragmentActivity.shouldGoToYourDetailsAfterRejection(context)) {
			Intent intent = new Intent(context, YourDetails.class);
			context.startActivity(intent);
		} else if ((exception instanceof UserRemovedException) && BaseFragmentActivity.shouldGoToUserRemovedScreen(context)) {
			Intent intent = new Intent(context, UserRemoved.class);
			context.startActivity(intent);
		} else if (exception instanceof InvalidPinException && BaseFragmentActivity.shouldGoToVerifyPinScreen(context)) {
			Intent intent = new Intent(context, EnterPin.class);
			// The PIN is marked as changed elsewhere before the PIN screen opens.
			PreferencesUtils.setPinChangedOutside(context, true);
			context.startActivity(intent);
		} else {
			onFailure(exception);
		}
	}

	/**
	 * The listener may be null, for example in GetDatabaseTask's two-argument constructor, and the
	 * callback is then skipped.
	 */
	private void onFailure(Exception exception) {
		if (taskListener != null) {
			taskListener.onFailure(exception);
		}
	}

	private void onSuccess(Object result) {
		if (taskListener != null) {
			taskListener.onSuccess(result);
		}
	}

	@Override
	protected void onCancelled() {
		hideProgressBars();
		if (taskListener != null) {
			taskListener.onCancel();
		}
		super.onCancelled();
	}

	/**
	 * A dialog is dismissed if one was created; otherwise the spinner path runs, even when nothing
	 * was shown.
	 */
	private void hideProgressBars() {
		if (progressDialog != null) {
			hideDialogProgressBar();
		} else {
			hideProgressIndeterminate();
		}
	}

	private void hideDialogProgressBar() {
		try {
			// Dismisses only when the context is a BaseFragmentActivity that is not finishing;
			// otherwise the dialog stays, and any dismiss error is printed and swallowed.
			if (context instanceof BaseFragmentActivity) {
				BaseFragmentActivity act = (BaseFragmentActivity) context;
				if (act != null && !act.isFinishing()) {
					progressDialog.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showProgressIndeterminate() {
		if (context instanceof BaseFragmentActivity) {
			BaseFragmentActivity act = (BaseFragmentActivity) context;
			// The spinner needs an action bar, so a context that is not a BaseFragmentActivity
			// shows nothing.
			if (act.getSupportActionBar() != null) {
				act.setRefreshActionItemState(true);
			}
		}
	}

	private void hideProgressIndeterminate() {
		// Turns the spinner off 1000 ms later, through a Handler on the calling thread's looper,
		// which is the UI thread because onPostExecute and onCancelled run there.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				if (context instanceof BaseFragmentActivity) {
					BaseFragmentActivity act = (BaseFragmentActivity) context;
					if (act.getSupportActionBar() != null) {
						act.setRefreshActionItemState(false);
					}
				}
			}
		}, HIDE_PROGRESS_BAR_DELAY);
	}

	/**
	 * Keeps the last reported progress value; as a non-static inner class, each instance needs an
	 * enclosing task.
	 */
	public abstract class DownloadProgressListener {
		private int progress;

		public void onUpdateProgress(int progress) {
			this.progress = progress;
		}

		public int getProgress() {
			return progress;
		}
	}
}
