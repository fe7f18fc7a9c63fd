/*
 * Walks WebViewActivity through three entry points: terms from the signed-out EnterPharmacyId,
 * then Support from Home's navigation menu and an advert from Home's offers pager after a
 * signed-in splash and PIN. open takes the intent the previous screen started, builds the page
 * from it, and checks the action-bar title and the URL its WebView loaded. History, reload and
 * progress are driven through the WebView shadow's stored clients and invocation counters, not
 * through a real page. backgroundAndBack stops a page until App reports that it was in the
 * background, then resumes it, so the PIN prompt the page starts can be checked.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.app.App;
import com.jalleno.lib.android.models.ws.Advert;
import com.jalleno.lib.android.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: web pages (WebViewActivity) opened from the app's links. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Before
	public void servers() {
		Host.startServers();
	}

	/**
	 * Terms from sign-up: no navigation, no PIN after the background. Support and an advert from
	 * Home: title and page, back/forward follow the history, pull-to-refresh reloads, PIN asked
	 * after the background.
	 */
	@Test
	public void pagesOpenWithTitleNavigationRefreshAndPin() throws Exception {
		EnterPharmacyId signUp = Robolectric.buildActivity(EnterPharmacyId.class).setup().get();
		signUp.findViewById(R.id.btn_terms_nu).performClick();
		ActivityController<WebViewActivity> terms = open(signUp, "Terms and conditions", "http://www.brand.example/page/privacy.cfm");
		// A page opened from sign-up hides both navigation items.
		assertFalse(menu(terms.get()).findItem(R.id.menu_navigation_back).isVisible());
		assertFalse(menu(terms.get()).findItem(R.id.menu_navigation_forward).isVisible());
		backgroundAndBack(terms);
		// Signed out, coming back from the background starts no PIN screen.
		assertNull(shadowOf(terms.get()).getNextStartedActivity());

		// Signed in: the splash refreshes the pharmacy's branding and adverts, the PIN opens Home
		ActivityController<SplashScreen> launch = Robolectric.buildActivity(SplashScreen.class);
		// The login is stored before setup, so the splash starts signed in.
		Host.logIn(launch.get(), "anna.smith@example.com", "1234", "MXHSP001", "APPROVED");
		launch.setup();
		// The splash fetches branding and adverts asynchronously; waiting for the stored adverts
		// lets the advert lookup at the end find its page.
		Host.idleUntil(() -> PreferencesUtils.getAdverts(launch.get()) != null);
		// Advances the main looper by 5 s, so delayed splash work runs and EnterPin is started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		EnterPin enterPin = Host.next(launch.get());
		Host.typePin(enterPin, "1234");
		Home home = Host.next(enterPin);
		((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.support, 0);
		ActivityController<WebViewActivity> support = open(home, "Support", "http://www.brand.example/support");
		WebViewActivity page = support.get();
		WebView webView = page.findViewById(R.id.web_view);
		// From Home the back item is shown but disabled, because the page has no history yet.
		assertTrue(menu(page).findItem(R.id.menu_navigation_back).isVisible());
		assertFalse(menu(page).findItem(R.id.menu_navigation_back).isEnabled());
		// A link followed: the page finishes with history behind it
		shadowOf(webView).setCanGoBack(true);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://www.brand.example/support/faq");
		shadowOf(Looper.getMainLooper()).idle();
		// Finishing a page updates the menu: back is enabled, and forward stays disabled because
		// canGoForward was never set.
		assertTrue(menu(page).findItem(R.id.menu_navigation_back).isEnabled());
		assertFalse(menu(page).findItem(R.id.menu_navigation_forward).isEnabled());
		page.onOptionsItemSelected(menu(page).findItem(R.id.menu_navigation_back));
		// The back item calls goBack on the WebView exactly once.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		SwipeRefreshLayout refresh = page.findViewById(R.id.swipeRefreshLayout);
		// Calls the refresh listener through SwipeRefreshLayout's private mListener field, the
		// same listener a pull gesture reaches, and it reloads the WebView.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		// Progress below 100 keeps the refresh spinner showing, and 100 hides it.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
		assertTrue(refresh.isRefreshing());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertFalse(refresh.isRefreshing());
		backgroundAndBack(support);
		// Signed in, the page asks for the PIN after the background.
		assertEquals(EnterPin.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		// Finds the offers pager's view tagged with the Flu jabs advert; its click starts the page
		// opened below.
		View advert = advertPage(home.findViewById(R.id.view_pager_offers));
		advert.performClick();
		open(home, "Flu jabs", "http://www.brand.example/flu");
	}

	private static ActivityController<WebViewActivity> open(android.app.Activity from, String title, String url) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(title, controller.get().getSupportActionBar().getTitle().toString());
		// Compares the URL the WebView shadow recorded as loaded last.
		assertEquals(url, shadowOf((WebView) controller.get().findViewById(R.id.web_view)).getLastLoadedUrl());
		return controller;
	}

	/** The app goes to the background for longer than its 2 s transition timer, then comes back to the page. */
	private static void backgroundAndBack(ActivityController<WebViewActivity> page) throws Exception {
		// Each getNextStartedActivity call removes one intent, so the loop empties the queue.
		while (shadowOf(page.get()).getNextStartedActivity() != null) {
			// only what the page starts on its return counts
		}
		page.pause().stop();
		// Boolean.TRUE.equals also handles a null answer while the 2 s timer is still running.
		Host.idleUntil(() -> Boolean.TRUE.equals(App.getInstance().wasInBackground()));
		page.restart().resume();
	}

	private static Menu menu(WebViewActivity page) {
		// Invalidating and idling rebuilds the menu, so its items reflect the page's current
		// history.
		page.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return Host.toolbar(page.getWindow().getDecorView()).getMenu();
	}

	/**
	 * Depth-first search that returns the first view tagged with an Advert named Flu jabs, or null
	 * when no descendant matches.
	 */
	private static View advertPage(View view) {
		if (view.getTag() instanceof Advert && "Flu jabs".equals(((Advert) view.getTag()).getName())) {
			return view;
		}
		// A view that is not a ViewGroup skips the loop and yields null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View page = advertPage(((ViewGroup) view).getChildAt(i));
			if (page != null) {
				return page;
			}
		}
		return null;
	}
}
