/*
 * Shows a web page in an embedded WebView, taking the URL and an optional screen title from intent
 * extras both at creation and when a new intent arrives. setWebView has to run before
 * loadUrlAndSetTitle, because loadUrlAndSetTitle calls loadUrl on the webView field that
 * setWebView assigns. Page load progress drives the swipe-refresh spinner, and each finished page
 * rebuilds the options menu so that the back and forward items follow the WebView history. A
 * boolean extra can hide those two items entirely, and pulling down reloads the current page.
 */
package com.jalleno.lib.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalleno.lib.R;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends BaseFragmentActivity {

    /**
     * Intent extra keys read by this activity: the title and URL are read as strings, and the
     * hide-navigation and PIN flags as booleans.
     */
    public static final String WEB_VIEW_TITLE = "webViewTitle";
    public static final String WEB_VIEW_URL = "webViewUrl";
    public static final String WEB_VIEW_HIDE_NAVIGATION = "webViewHideNavigation";
    public static final String SHOW_PIN = "showPIN";
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set from the SHOW_PIN extra in onCreate, defaulting to true when the extra is absent, and
     * exposed through shouldShowPin.
     */
    private boolean showPin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_layout);
        setWebView();
        // This has to follow setWebView, since it loads the URL into the webView field that
        // setWebView assigns.
        loadUrlAndSetTitle(getIntent());
        showPin = this.getIntent().getBooleanExtra(SHOW_PIN, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.sendScreenView("Web");
    }

    @Override
    public void handleNewIntent(Intent intent) {
        super.handleNewIntent(intent);
        // A new intent replaces the page and, when it carries a non-empty title, the screen title
        // as well; showPin is not read again here.
        loadUrlAndSetTitle(intent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A missing or empty title leaves the current screen title as it is, while the URL is passed
     * to loadUrl exactly as given.
     */
    private void loadUrlAndSetTitle(Intent intent) {
        final String url = intent.getStringExtra(WEB_VIEW_URL);
        final String title = intent.getStringExtra(WEB_VIEW_TITLE);
        if (!TextUtils.isEmpty(title)) {
            setScreenTitle(title);
        }
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_navigation_back) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (itemId == R.id.menu_navigation_forward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }
        // The navigation items also fall through to the superclass, so its return value decides
        // whether the selection counts as handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When the hide flag is set, both items are hidden and no history check runs; otherwise
        // tinting only happens once webView has been assigned.
        if (getIntent().getBooleanExtra(WEB_VIEW_HIDE_NAVIGATION, false)) {
            menu.findItem(R.id.menu_navigation_forward).setVisible(false);
            menu.findItem(R.id.menu_navigation_back).setVisible(false);
        } else if (webView != null) {
            // Each item is enabled and tinted black when the WebView can move in that direction,
            // and is disabled and tinted with the inactive colour otherwise.
            if (webView.canGoBack()) {
                menu.findItem(R.id.menu_navigation_back).setEnabled(true);
                // mutate() gives this icon its own drawable state, so the colour filter does not
                // change other users of the same drawable resource.
                menu.findItem(R.id.menu_navigation_back).getIcon().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            } else {
                menu.findItem(R.id.menu_navigation_back).setEnabled(false);
                menu.findItem(R.id.menu_navigation_back).getIcon().mutate().setColorFilter(getResources().getColor(R.color.inactive_button_color), PorterDuff.Mode.SRC_ATOP);
            }
            if (webView.canGoForward()) {
                menu.findItem(R.id.menu_navigation_forward).setEnabled(true);
                menu.findItem(R.id.menu_navigation_forward).getIcon().mutate().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            } else {
                menu.findItem(R.id.menu_navigation_forward).setEnabled(false);
                menu.findItem(R.id.menu_navigation_forward).getIcon().mutate().setColorFilter(getResources().getColor(R.color.inactive_button_color), PorterDuff.Mode.SRC_ATOP);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void setWebView() {
        webView = (WebView) findViewById(R.id.web_view);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100, so a value of 40 keeps the spinner going and only
                // 100 stops it.
                swipeRefreshLayout.setRefreshing(newProgress < 100);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Blanks the previous page when a new load starts, so its content does not stay
                // visible while the next page loads.
                view.clearView();
                view.invalidate();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Rebuilding the menu here makes onPrepareOptionsMenu read the history as it
                // stands after this page.
                invalidateOptionsMenu();
            }
        });
        WebSettings webSettings = webView.getSettings();
        // Together with the wide viewport setting, pages lay out at their own width and are zoomed
        // out to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Clearing history and cache before the first load means each new activity starts with no
        // back history and fetches content afresh.
        webView.clearHistory();

        // Clear the cache
        webView.clearCache(true);

        // Enable javascript
        webSettings.setJavaScriptEnabled(true);

        // Enable zooming
        webSettings.setBuiltInZoomControls(true);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a reload, onProgressChanged drives the spinner until progress reaches 100.
                webView.reload();
            }
        });
    }

    public boolean shouldShowPin() {
        return showPin;
    }

}
