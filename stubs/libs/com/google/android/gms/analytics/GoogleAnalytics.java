/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics (the host is
 * absent on these machines): makes trackers from a tracker configuration XML resource.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private final Context context;

	private GoogleAnalytics(final Context context) {
		this.context = context;
	}

	public static synchronized GoogleAnalytics getInstance(final Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Makes a tracker configured by the given XML resource: each element with a name attribute
	 * (e.g. {@code <string name="ga_trackingId">UA-0-1</string>}) becomes a setting.
	 */
	public Tracker newTracker(final int configResId) {
		final Map<String, String> settings = new LinkedHashMap<>();
		final XmlResourceParser parser = context.getResources().getXml(configResId);
		try {
			String name = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					name = parser.getAttributeValue(null, "name");
				} else if (event == XmlPullParser.TEXT && name != null) {
					settings.put(name, parser.getText().trim());
					name = null;
				}
			}
		} catch (XmlPullParserException | IOException e) {
			Log.w(Tracker.TAG, "Tracker configuration unreadable", e);
		} finally {
			parser.close();
		}
		return new Tracker(settings);
	}
}
