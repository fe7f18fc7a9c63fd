/*
 * Fetches places for a map search on a background thread, either with a single location query or
 * by requesting numbered feed pages and merging their entries into one feed. doInBackground drives
 * the paging, and getPlaces turns a 404 into a null page, which ends the loop. Other errors go to
 * setException and the task yields null.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;

import com.jalleno.lib.android.activities.ServicesMap;
import com.jalleno.lib.android.models.exceptions.Maps404Exception;
import com.jalleno.lib.android.models.general.SearchPlaceCriteria;
import com.jalleno.lib.android.models.general.ServicesEntry;
import com.jalleno.lib.android.models.general.ServicesFeed;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.ws.SyncHttpRequester;

import java.util.ArrayList;

public class GetPlacesOnMapTask extends BaseAsyncTask {

	private final SearchPlaceCriteria searchCriteria;

	public GetPlacesOnMapTask(Context context, boolean showAlertOnActionBar, AsyncTaskListener listener,
			SearchPlaceCriteria searchCriteria) {
		super(context, showAlertOnActionBar, listener);
		this.searchCriteria = searchCriteria;
	}

	@Override
	protected Object doInBackground(Object... params) {
		ServicesFeed feed = null;
		int page = 1;
		int maxCalls = RxConstants.MAX_NHS_REQUESTS;
		ArrayList<ServicesEntry> listOfEntries = new ArrayList<ServicesEntry>();
		try {
			// Location searches are answered by one request, with no paging.
			if (ServicesMap.MapSearchType.LOCATION == searchCriteria.getSearchType()) {
				return SyncHttpRequester.getInstance().getServicesByLocation(context, searchCriteria);
			} else {
				while (true) {
					ServicesFeed pageFeed = getPlaces(context, searchCriteria, page);
					// Paging stops at the first missing page or once page reaches maxCalls.
					if (pageFeed == null || page >= maxCalls) {
						break;
					}
					for (ServicesEntry entry : pageFeed.getEntries()) {
						listOfEntries.add(entry);
					}
					page++;
					// feed keeps the last page that came back, so the result carries that page's
					// other fields with all merged entries; if the first page is missing, null is
					// returned.
					feed = pageFeed;
				}
				if (feed!=null) {
					feed.setEntries(listOfEntries);
				}	
			}
			return feed;
		} catch (Exception e) {
			setException(e);
		}
		return null;
	}

	private ServicesFeed getPlaces(Context context, SearchPlaceCriteria searchCriteria, int page) throws Exception {
		ServicesFeed feed = null;
		try {
			feed = SyncHttpRequester.getInstance().getFeed(context, searchCriteria, page);
		} catch (Maps404Exception e) {
			// A 404 marks the end of the list, so no more pages are available
		}
		return feed;
	}
}
