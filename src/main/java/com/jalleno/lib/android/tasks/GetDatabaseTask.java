/*
 * Downloads a fresh drugs database and records its hash, using a preference flag to mark whether
 * the newest download completed.
 */
package com.jalleno.lib.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.jalleno.lib.R;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

public class GetDatabaseTask extends BaseAsyncTask {
	private String drugsDatabaseHash;
	/**
	 * No listener and no progress, so the outcome is recorded only in preferences.
	 */
	public GetDatabaseTask(Context context, String drugsDatabaseHash) {
		super(context, false, null);
		this.drugsDatabaseHash = drugsDatabaseHash;
	}
	public GetDatabaseTask(Context c, String alertMsg, AsyncTaskListener taskListener) {
		super(c, c.getString(R.string.app_name), alertMsg, true, false, taskListener);
	}
	@Override
	protected Object doInBackground(Object... params) {
		try {
			// The flag is cleared first, so an exception during the download or the save leaves it
			// false; it turns true only after the hash is stored.
			PreferencesUtils.setNewestDrugDatabaseDownloaded(context, false);
			String newHash = Utils.downloadNewDrugsDatabase(context);
			// A caller-supplied hash wins, and a null or empty one is replaced by the hash
			// returned from the download.
			if(TextUtils.isEmpty(drugsDatabaseHash)){
				drugsDatabaseHash = newHash;
			}
			PreferencesUtils.saveDrugDatabaseHash(context, drugsDatabaseHash);
			PreferencesUtils.setNewestDrugDatabaseDownloaded(context, true);
		} catch (Exception e) {
			e.printStackTrace();
			setException(e);
		}
		// Always returns null; the outcome is reported only through the stored exception.
		return null;
	}
}
