/*
 * Base Application that, on creation, publishes a static instance, builds a Volley request queue
 * over a custom HTTP stack and SSL socket factory, initialises analytics, re-sets reminders in the
 * background, reads the package version name and applies PRNG fixes. It also keeps a background
 * flag driven by a timer: startActivityTransitionTimer arms a one-shot task that sets the flag to
 * true after 2000 ms, and stopActivityTransitionTimer cancels it and sets the flag to false.
 * Branding values such as drugs provider and URLs are stored for callers to set and read, and
 * subclasses must supply getBrandingVersion.
 */
package com.jalleno.lib.android.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.jalleno.lib.android.utils.EncryptionUtils;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.ReminderUtils;
import com.jalleno.lib.android.volley.MyHttpUrlStack;
import com.jalleno.lib.android.ws.MyUrlConnectionSSLSocketFactory;

import java.util.Timer;
import java.util.TimerTask;

public abstract class App extends Application {

    /**
     * Time window after which the pending transition task sets the background flag to true.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * Set in onCreate; getInstance returns null before that runs.
     */
    private static App applicationInstance;
    private Timer timerActivityTransition;
    private RequestQueue requestQueue;
    private TimerTask timerTaskActivityTransition;
    /**
     * A boxed Boolean, so it stays null until a timer fires, the timer is stopped or a caller sets
     * it.
     */
    private Boolean appWasInBackground;
    private String drugsProvider;
    private String termsUrl;
    private String supportUrl;
    private boolean brandedExternally;
    private String versionName;


    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the other setup steps so that anything they reach through getInstance
        // finds this instance.
        applicationInstance = this;

        setVolleyRequestQueue();

        //initialize GoogleAnalytics
        GoogleAnalyticsUtils.init();

        ReminderUtils.reSetRemindersInBackground(this);

        // If the package lookup fails, the exception is only printed and versionName stays null.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        EncryptionUtils.applyPRNGFixes();

    }

    private void setVolleyRequestQueue() {
        requestQueue = Volley.newRequestQueue(this, new MyHttpUrlStack(null, MyUrlConnectionSSLSocketFactory.getInstance()));
    }

    public static App getInstance() {
        return applicationInstance;
    }

    /**
     * Each call creates a new Timer and task; the task runs once on the Timer's own thread after
     * 2000 ms and marks the app as having been in the background.
     */
    public void startActivityTransitionTimer() {
        this.timerActivityTransition = new Timer();
        this.timerTaskActivityTransition = new TimerTask() {
            @Override
            public void run() {
                //if this fires then the app was in the background
                setWasInBackground(true);
            }
        };

        this.timerActivityTransition.schedule(timerTaskActivityTransition,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * The null checks let this run before any timer was started; in every case it ends by setting
     * the flag to false.
     */
    public void stopActivityTransitionTimer() {
        if (this.timerTaskActivityTransition != null) {
            this.timerTaskActivityTransition.cancel();
        }

        if (this.timerActivityTransition != null) {
            this.timerActivityTransition.cancel();
        }

        this.setWasInBackground(false);
    }


    /**
     * Returns null until the flag has been set by a timer, a stop call or a caller.
     */
    public Boolean wasInBackground() {
        return appWasInBackground;
    }

    public void setWasInBackground(Boolean wasInBackground) {
        this.appWasInBackground = wasInBackground;
    }

    /**
     * @return The Volley Request queue created in onCreate
     */
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Cancels all pending requests by the specified TAG, it is important
     * to specify a TAG so that the pending/ongoing requests can be cancelled.
     *
     * @param tag TAG to identify the cancelable request
     */
    public void cancelAllNetworkTasks(String tag) {
        // Cancels only requests whose tag matches; requests added without a tag are left running.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    public String getDrugsProvider() {
        return drugsProvider;
    }

    public void setDrugsProvider(String drugsProvider) {
        this.drugsProvider = drugsProvider;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public void setTermsUrl(String termsUrl) {
        this.termsUrl = termsUrl;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public void setSupportUrl(String supportUrl) {
        this.supportUrl = supportUrl;
    }

    public boolean isBrandedExternally() {
        return brandedExternally;
    }

    public void setBrandedExternally(boolean brandedExternally) {
        this.brandedExternally = brandedExternally;
    }

    /**
     * Each concrete application subclass supplies its own branding version string.
     */
    public abstract String getBrandingVersion();

    public String getVersionName(){
        return versionName;
    }
}
