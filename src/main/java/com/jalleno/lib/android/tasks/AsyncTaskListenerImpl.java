/*
 * Empty implementation of every listener callback; a subclass can override only the callbacks it
 * needs.
 */
package com.jalleno.lib.android.tasks;

public class AsyncTaskListenerImpl implements BaseAsyncTask.AsyncTaskListener {

	@Override
	public void onFailure(Exception e) {
	}

	@Override
	public void onSuccess(Object response) {
	}

	@Override
	public void onCancel() {
	}
}
