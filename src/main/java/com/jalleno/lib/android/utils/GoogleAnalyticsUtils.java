/*
 * Thin wrapper over one shared Google Analytics tracker built from the google_analytics_v4 XML
 * configuration. init must run before either send method, because both use the static tracker
 * directly and throw NullPointerException while it is unset.
 */
package com.jalleno.lib.android.utils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalleno.lib.R;
import com.jalleno.lib.android.app.App;

import java.util.Map;

public class GoogleAnalyticsUtils {
    private static Tracker googleAnalyticsTracker;

    private GoogleAnalyticsUtils() {

    }

    public static void init() {
        googleAnalyticsTracker = GoogleAnalytics.getInstance(App.getInstance()).newTracker(R.xml.google_analytics_v4);
        googleAnalyticsTracker.setUseSecure(true);
    }

    public static void sendCustomEvent(String category, String action, String label) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category);
        eventBuilder.setAction(action);
        eventBuilder.setLabel(label);

        Map<String, String> event = eventBuilder.build();
        googleAnalyticsTracker.send(event);
    }

    public static void sendScreenView(String activityName) {
        Map<String, String> event = new HitBuilders.AppViewBuilder().build();
        // The screen name set on a tracker stays on later hits, so it is set only for this send
        // and cleared right after, which keeps later events from carrying it.
        googleAnalyticsTracker.setScreenName(activityName);
        googleAnalyticsTracker.send(event);
        googleAnalyticsTracker.setScreenName(null);
    }
}
