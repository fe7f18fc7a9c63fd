/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.Tracker (the host is absent
 * on these machines): each hit sent is written to the log (tag "Analytics") with the tracker's
 * id, screen name and transport.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
	static final String TAG = "Analytics";

	/** Hit field that carries the screen name */
	private static final String SCREEN_NAME = "&cd";

	private final Map<String, String> settings;
	private boolean useSecure;
	private String screenName;

	Tracker(final Map<String, String> settings) {
		this.settings = settings;
	}

	public void setUseSecure(final boolean useSecure) {
		this.useSecure = useSecure;
	}

	/**
	 * Sets the screen name sent with later hits; null stops sending one.
	 */
	public void setScreenName(final String screenName) {
		this.screenName = screenName;
	}

	public void send(final Map<String, String> params) {
		final Map<String, String> hit = new LinkedHashMap<>(params);
		if (screenName != null) {
			hit.put(SCREEN_NAME, screenName);
		}
		Log.i(TAG, "hit " + (useSecure ? "https" : "http") + " tid=" + settings.get("ga_trackingId") + " " + hit);
	}
}
