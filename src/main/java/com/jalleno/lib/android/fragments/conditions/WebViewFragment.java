/*
 * Shows one web page in a WebView, with pull to refresh and optional back and forward buttons in
 * the action bar. newInstance puts the title, URL, hide-navigation flag and pin flag in the
 * arguments. onCreateView reads them after setWebView has configured the WebView and its clients.
 * When a page finishes loading, the options menu is invalidated, and onPrepareOptionsMenu then
 * enables and tints back and forward from the WebView's history. Load progress drives the refresh
 * spinner.
 */
package com.jalleno.lib.android.fragments.conditions;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.BaseNavigatorFragment;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;

/**
 * This fragment is in charge of displaying a web page
 *
 */

public class WebViewFragment extends BaseNavigatorFragment {
	//region Members
	private WebView webView;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Root view kept in a field because setWebView looks its children up through it.
	 */
	private View view;
	public static final String WEB_VIEW_URL = "webViewUrl";
	public static final String WEB_VIEW_TITLE = "webViewTitle";
	public static final String WEB_VIEW_HIDE_NAVIGATION = "webViewHideNavigation";
	public static final String SHOW_PIN = "showPIN";
	private boolean showPin;

	//endregion

	//region Lifecycle
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.web_view_layout, container, false);
		// Must run before loadUrlAndSetTitle, which calls loadUrl on the webView field that
		// setWebView assigns.
		setWebView();
		loadUrlAndSetTitle(getArguments());
		if (getArguments() != null) {
			// The true default applies only when the key is missing; with null arguments showPin
			// stays false.
			showPin = getArguments().getBoolean(SHOW_PIN, true);
		}
		return view;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_web_view, menu);
	}
	//endregion

	//region Private methods
	private void loadUrlAndSetTitle(Bundle arguments) {
		// With no arguments nothing is loaded and the title is left as it was.
		if (arguments != null) {
			String webViewUrl = arguments.getString(WebViewFragment.WEB_VIEW_URL);
			String webViewTitle = arguments.getString(WebViewFragment.WEB_VIEW_TITLE);

			if (!TextUtils.isEmpty(webViewTitle)) {
				setScreenTitle(webViewTitle);
			}
			webView.loadUrl(webViewUrl);
		}
	}
	//endregion

	//region OptionsMenu Listener

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		// Back and forward only move within the WebView's own history; at either end the tap does
		// nothing.
		if (menuItemId == R.id.menu_navigation_back) {
			if (webView.canGoBack()) {
				webView.goBack();
			}
		} else if (menuItemId == R.id.menu_navigation_forward) {
			if (webView.canGoForward()) {
				webView.goForward();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("Web");
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Both buttons are hidden when there are no arguments or the hide flag is true; a missing
		// flag counts as false, so the buttons show.
		if (getArguments() == null || getArguments().getBoolean(WEB_VIEW_HIDE_NAVIGATION, false)) {
			menu.findItem(R.id.menu_navigation_forward).setVisible(false);
			menu.findItem(R.id.menu_navigation_back).setVisible(false);
		} else {
			// On each pass both buttons are enabled or disabled, and tinted black or with the
			// inactive colour to match. mutate() keeps the tint off other users of the same icon
			// drawable. On the first page canGoBack is false, so back is grey; after a link is
			// followed and onPageFinished invalidates the menu, back turns black and enabled.
			if (webView != null) {
				if (webView.canGoBack()) {
					menu.findItem(R.id.menu_navigation_back).setEnabled(true);
					menu.findItem(R.id.menu_navigation_back).getIcon().mutate().setColorFilter(getContext().getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
				} else {
					menu.findItem(R.id.menu_navigation_back).setEnabled(false);
					menu.findItem(R.id.menu_navigation_back).getIcon().mutate().setColorFilter(getContext().getResources().getColor(R.color.inactive_button_color), PorterDuff.Mode.SRC_ATOP);
				}
				if (webView.canGoForward()) {
					menu.findItem(R.id.menu_navigation_forward).setEnabled(true);
					menu.findItem(R.id.menu_navigation_forward).getIcon().mutate().setColorFilter(getContext().getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
				} else {
					menu.findItem(R.id.menu_navigation_forward).setEnabled(false);
					menu.findItem(R.id.menu_navigation_forward).getIcon().mutate().setColorFilter(getContext().getResources().getColor(R.color.inactive_button_color), PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
	}
	//endregion

	//region Web View

	private void setWebView() {
		webView = (WebView) view.findViewById(R.id.web_view);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Progress runs from 0 to 100; at 60 the spinner shows, and at 100 it hides, which
				// also ends a pull to refresh.
				swipeRefreshLayout.setRefreshing(progress < 100);
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				// Clears what the previous page drew before the new one starts loading.
				view.clearView();
				view.invalidate();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				FragmentActivity activity = getActivity();
				if (activity != null) {
					// Invalidating the menu makes onPrepareOptionsMenu run again so back and
					// forward reflect the new history; a detached fragment has no activity and
					// skips this.
					activity.invalidateOptionsMenu();
				}
			}

		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		// Runs before any load, so the history starts empty and the true argument also clears
		// cached files on disk.
		webView.clearHistory();
		webView.clearCache(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Reloads the current page; the spinner started by the pull is turned off by
				// onProgressChanged once progress reaches 100.
				webView.reload();
			}
		});
	}
	//endregion

	public boolean shouldShowPin() {
		// Taken from the SHOW_PIN argument in onCreateView; before that it is false.
		return showPin;
	}

	//region Factory methods
	public static WebViewFragment newInstance(String webViewTitle, String webViewUrl, boolean hideNavigation, boolean showPinOption) {
		// All four keys are always written, so the defaults used when reading them only matter for
		// arguments built elsewhere.
		Bundle bundle = new Bundle();
		bundle.putString(WEB_VIEW_TITLE, webViewTitle);
		bundle.putString(WEB_VIEW_URL, webViewUrl);
		bundle.putBoolean(WEB_VIEW_HIDE_NAVIGATION, hideNavigation);
		bundle.putBoolean(SHOW_PIN, showPinOption);
		WebViewFragment webViewFragment = new WebViewFragment();
		webViewFragment.setArguments(bundle);
		return webViewFragment;
	}
	//endregion
}
