/*
 * Loads the repeat orders either from the cached copy or from the server. A server load is
 * compared with the cache, and each repeat whose status differs from its cached entry is marked as
 * changed before the listener gets the response.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.models.ws.ResponseOrders;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.ws.SyncHttpRequester;

import java.util.ArrayList;

public class GetAllRepeatsTask extends BaseAsyncTask {
	/**
	 * Left false by the three-argument constructor, which therefore always fetches from the
	 * server.
	 */
	private boolean getFromCache;
	
	public GetAllRepeatsTask(Context context, boolean showAlertOnActionBar, AsyncTaskListener taskListener, boolean getFromCache) {
		super(context, showAlertOnActionBar, taskListener);
		this.getFromCache = getFromCache;
	}
	
	public GetAllRepeatsTask(Context context, boolean showAlertOnActionBar,  AsyncTaskListener taskListener) {
		super(context, showAlertOnActionBar, taskListener);
	}

	@Override
	protected Object doInBackground(Object... params) {
		ResponseOrders response = null;
		try {
			if (getFromCache) {
				response = PreferencesUtils.getCachedRepeats(context);
			} else {
				response = SyncHttpRequester.getInstance().getAllRepeats(context);
				if(response != null && (response instanceof ResponseOrders)){
					ResponseOrders oldCache = PreferencesUtils.getCachedRepeats(context);
					ArrayList<Repeat> oldAllOrders = null;
					if(oldCache != null) {
						oldAllOrders = oldCache.getAllOrders();
					}
					if(oldAllOrders != null) {
						ArrayList<Repeat> newAllOrders = response.getAllOrders();
						if(newAllOrders != null) {
							// Repeats are matched by id, then statuses are compared ignoring case.
							// For example, a cached "Pending" and a new "PENDING" count as
							// unchanged, while "Pending" to "Ready" sets the flag. Repeats missing
							// from the cache stay unflagged.
							for(Repeat r : newAllOrders) {
								for(Repeat rOld : oldAllOrders) {
									if(r.getId() == rOld.getId()) {
										if(!r.getStatus().equalsIgnoreCase(rOld.getStatus())) {
											r.setStatusChanged(true);
										}
										// Stops at the first cached repeat with the same id, so
										// later cached entries with that id are never compared.
										break;
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			setException(e);
		}
		return response;
	}
}
