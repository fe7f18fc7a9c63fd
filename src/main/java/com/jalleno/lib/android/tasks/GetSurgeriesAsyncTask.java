/*
 * Collects surgeries from a paged feed search on a background thread, turning each entry into a
 * Surgery until a page is missing, the request limit is hit or the task is cancelled. getSurgeries
 * fetches one page and maps a 404 to null, while splitLines names an entry from its address when
 * it has no name.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.exceptions.Maps404Exception;
import com.jalleno.lib.android.models.general.SearchPlaceCriteria;
import com.jalleno.lib.android.models.general.ServicesEntry;
import com.jalleno.lib.android.models.general.ServicesFeed;
import com.jalleno.lib.android.models.ws.Surgery;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.ws.SyncHttpRequester;

import java.util.LinkedList;
import java.util.List;

public class GetSurgeriesAsyncTask extends BaseAsyncTask {

	private final SearchPlaceCriteria searchCriteria;

	public GetSurgeriesAsyncTask(Context context, AsyncTaskListener listener, SearchPlaceCriteria searchCriteria) {
		super(context, context.getString(R.string.searching), true, listener);
		this.searchCriteria = searchCriteria;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// calls counts fetches against the limit, while page is the number of the next page to
		// request.
		int calls = 0;
		int page = 1;
		int maxCalls = RxConstants.MAX_NHS_REQUESTS;
		List<Surgery> surgeriesList = new LinkedList<Surgery>();
		try {
			do {
				Object objectFeed = getSurgeries(context, searchCriteria, page);
				ServicesEntry.ServicesContent content;
				// A null page, from a 404, ends the search with the surgeries gathered so far.
				if (objectFeed == null || calls >= maxCalls) {
					return surgeriesList;
				}
				if (objectFeed instanceof ServicesFeed) {
					for (ServicesEntry entry : ((ServicesFeed) objectFeed).getEntries()) {
						content = entry.getContent();
						// Without a name, the first line of the address is used as the surgery name
						if (!TextUtils.isEmpty(content.getName())) {
							surgeriesList.add(new Surgery(content.getName(), content.getAddressLine(), content
									.getPostcode(), content.getTelephone(), content.getOdsCode()));
						} else {
							String surgeryName = splitLines(content.getAddressLine());
							surgeriesList.add(new Surgery(surgeryName, content.getAddressLine(), content
									.getPostcode(), content.getTelephone(), content.getOdsCode()));
						}
					}
					page++;
				}
				calls++;
			} while (!isCancelled());
			return null;
		} catch (Exception e) {
			// On any other error, the surgeries gathered before the failure are still returned.
			setException(e);
		}
		return surgeriesList;
	}

	private Object getSurgeries(Context context, SearchPlaceCriteria searchCriteria, int page) throws Exception {
		ServicesFeed feed = null;
		try {
			feed = SyncHttpRequester.getInstance().getFeed(context, searchCriteria, page);
		} catch (Maps404Exception e) {
			// A 404 marks the end of the list, so no more pages are available
		}
		return feed;
	}

	private String splitLines(String addressLine) {
		String[] addressSplit = null;
		if (!TextUtils.isEmpty(addressLine)) {
			// Splits on newlines together with any spaces, tabs or carriage returns around them,
			// so "12 High St \n\n Town" gives "12 High St".
			addressSplit = addressLine.split("([ \\t\\r]*\\n[ \\t\\r]*)+");
		}
		// A null or empty address, or one made only of line breaks, gives a null name.
		return (addressSplit != null) && (addressSplit.length > 0) ? addressSplit[0] : null;
	}
}
