/*
 * Sets up a WebView inside the given view to show the terms page, with a progress bar that is
 * hidden once loading reaches 100. It then starts loading the URL from RxConstants.
 */
package com.jalleno.lib.android.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalleno.lib.R;

public class TermsAndConditionsDialogUtil {

	@SuppressWarnings("deprecation")
	public static void prepareWebView(View view) {
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progres_bar);
		WebView webView = (WebView) view.findViewById(R.id.web_view);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Blanks the previous page at each page start so old content is not shown while
				// the new page loads.
				view.clearView();
				view.invalidate();
			}
		});
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		// History and cache are cleared so the terms page is fetched fresh rather than served from
		// the cache.
		webView.clearHistory();
		webView.clearCache(true);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		webView.loadUrl(RxConstants.getTermsAndConditionUrl());
	}

}
