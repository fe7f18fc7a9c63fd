/*
 * Robolectric tests of Home for a signed-in, approved user: what it shows about the stored
 * pharmacy, its advert pager, the notification badge, the call button, the drawer, the tiles and
 * icon colouring. signedIn is shared with other test classes. It writes the PIN hash, pharmacy,
 * address, nomination and status into preferences before SplashScreen is created, then goes
 * through EnterPin to Home. openingHoursToday works out the hours line Home should show from a
 * fixed weekly timetable and a set of special days, so that assert holds on any day.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.adapters.OffersPagerAdapter;
import com.jalleno.lib.android.fragments.conditions.ConditionsFragment;
import com.jalleno.lib.android.fragments.localServices.LocalServicesFragment;
import com.jalleno.lib.android.fragments.pharmacy.PharmacyDetailsFragment;
import com.jalleno.lib.android.fragments.reminder.PillsReminderFragment;
import com.jalleno.lib.android.fragments.repeats.OrderRepeatsFragment;
import com.jalleno.lib.android.models.ws.Advert;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.models.ws.ResponseAdverts;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.GCMUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;
import com.jalleno.lib.android.ws.GsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14 Home of a signed-in APPROVED user: pharmacy, hours, adverts, call, badge, drawer and tiles. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void servers() {
		Host.startServers();
	}

	/** Title, today's hours and adverts of the stored pharmacy; call with confirm; badge on an order push. */
	@Test
	public void showsTheStoredPharmacy() {
		final Home home = signedIn("MXHSP001", "anna.smith@example.com", "1234");
		assertEquals("High Street Pharmacy", home.getSupportActionBar().getTitle().toString());
		assertEquals("Westminster", home.getSupportActionBar().getSubtitle().toString());
		assertEquals(openingHoursToday(), ((android.widget.TextView) home.findViewById(R.id.txt_opening_hour)).getText().toString());
		assertEquals(2, ((ViewPager) home.findViewById(R.id.view_pager_offers)).getAdapter().getCount());
		// With two adverts the pager shows its page indicator.
		assertEquals(View.VISIBLE, home.findViewById(R.id.view_pager_circle_indicator).getVisibility());
		assertTrue(Host.texts(home).contains("Winter health check"));

		final View badge = home.findViewById(R.id.txt_notifications_count);
		// The badge stays hidden until a push bundle whose type is order is delivered.
		assertEquals(View.GONE, badge.getVisibility());
		Bundle push = new Bundle();
		push.putString("type", "order");
		GCMUtils.sendGCMNotification(home, push);
		Host.idleUntil(() -> badge.getVisibility() == View.VISIBLE);

		// The phone's dialer
		ResolveInfo dialer = new ResolveInfo();
		// The ResolveInfo is registered for this exact dial intent and number, so the call
		// button's intent has an app to resolve to.
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "dialer";
		dialer.activityInfo.name = "Dialer";
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:020 7946 0101")), dialer);
		home.findViewById(R.id.btn_call_pharmacy_container).performClick();
		// The call is started only after its confirmation dialog is answered yes, and it opens the
		// dialer with the number rather than calling directly.
		assertEquals("Would you like to call this number?", Host.answerDialog(home, true));
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, started.getAction());
		assertEquals("tel:020 7946 0101", started.getDataString());
	}

	/** Two image adverts whose images fail to load (no such image): each drops its own advert, the text advert stays. */
	@Test
	public void failedAdvertImagesDropTheirOwnAdverts() throws Exception {
		Home home = signedIn("MXHSP001", "anna.smith@example.com", "1234");
		// The test keeps the adverts list it gives the adapter, so adverts dropped as their images
		// fail show up in its size.
		final ArrayList<Advert> adverts = GsonParser.parse("[{\"name\":\"A\",\"image_url\":\"https://api.example/images/a.gif\",\"is_image\":true},"
				+ "{\"name\":\"B\",\"image_url\":\"https://api.example/images/b.gif\",\"is_image\":true},"
				+ "{\"name\":\"Winter health\",\"is_image\":false}]", ResponseAdverts.class);
		((ViewPager) home.findViewById(R.id.view_pager_offers)).setAdapter(new OffersPagerAdapter(home, adverts));
		// Both image adverts must go, leaving one.
		Host.idleUntil(() -> adverts.size() == 1);
		// The pages built again after a removal load their images again; those loads end too.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			// Real time passes in 10 ms steps for two seconds, idling the looper each time, so
			// late image failures on rebuilt pages have had their chance to remove something.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, adverts.size());
		assertEquals("Winter health", adverts.get(0).getName());
	}

	/** The drawer icon opens the drawer, and its five items open their screens. */
	@Test
	public void drawerOpensItsScreens() {
		Home home = signedIn("MXHSP001", "anna.smith@example.com", "1234");
		// Tapping the action bar's home button opens the drawer.
		Host.tapActionBar(home, android.R.id.home);
		// The drawer slides in over the next frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Drawing the window once into a 1×1 bitmap runs a draw pass before the looper is idled
		// again and the drawer checked.
		home.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
		Menu menu = ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu();
		// items, screens and urls are matched by index and must keep the same length. The first
		// three items start no web page, so their expected URL is null, which is what
		// getStringExtra gives for an absent extra.
		int[] items = {R.id.your_details, R.id.change_security_pin, R.id.local_services_distance, R.id.terms_and_conditions, R.id.support};
		Class<?>[] screens = {YourDetails.class, ChangePin.class, LocalServiceDistance.class, WebViewActivity.class, WebViewActivity.class};
		String[] urls = {null, null, null, "http://www.brand.example/page/privacy.cfm", "http://www.brand.example/support"};
		for (int i = 0; i < items.length; i++) {
			menu.performIdentifierAction(items[i], 0);
			// Each pass takes the next started activity, so exactly one is expected per menu item,
			// in order.
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(urls[i], started.getStringExtra("webViewUrl"));
		}
	}

	/** Each tile opens NavigationActivity on its tab, showing that flow's first screen. */
	@Test
	public void tilesOpenTheirFlows() {
		Home home = signedIn("MXHSP001", "anna.smith@example.com", "1234");
		int[] tiles = {R.id.btn_pharmacy_details, R.id.btn_order_repeat, R.id.btn_pill_reminder, R.id.btn_condition_leaflets,
				R.id.btn_local_health_services};
		// OrderRepeatsInitFragment gives way to the orders of an APPROVED user, LocalServiceInitFragment to England's finder.
		Class<?>[] screens = {PharmacyDetailsFragment.class, OrderRepeatsFragment.class, PillsReminderFragment.class,
				ConditionsFragment.class, LocalServicesFragment.class};
		for (int i = 0; i < tiles.length; i++) {
			home.findViewById(tiles[i]).performClick();
			final NavigationActivity flow = Host.next(home);
			final Class<?> screen = screens[i];
			// NavigationActivity may show another fragment first, so each tile waits for its
			// flow's fragment to appear in fragment_container.
			Host.idleUntil(() -> screen.isInstance(flow.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
		}
	}

	/** A pharmacy's branding that names no colours leaves Home's tile icons as they are. */
	@Test
	public void iconsWithoutColours() {
		BrandingData branding = new BrandingData();
		// An Appearance with no colours set.
		branding.setAppearance(branding.new Appearance());
		PreferencesUtils.saveBranding(RuntimeEnvironment.getApplication(), branding);
		// The shared BrandingUtils is cleared before getInstance and again at the end, so this
		// test does not reuse one left by an earlier test and leaves none for a later one.
		BrandingUtils.setBrandingUtils(null);
		ImageView icon = new ImageView(RuntimeEnvironment.getApplication());
		icon.setImageResource(R.drawable.ic_pharmacy_details);
		BrandingUtils.getInstance(RuntimeEnvironment.getApplication()).colorizeIcon(icon);
		// No colour filter means the icon was left as drawn.
		assertNull(icon.getDrawable().getColorFilter());
		BrandingUtils.setBrandingUtils(null);
	}

	/** Starts the app as a signed-in user would: SplashScreen refreshes the pharmacy, EnterPin, then Home. */
	static Home signedIn(String pharmacyId, String email, String pin) {
		// The controller is built but not yet created, so the preferences below are in place
		// before SplashScreen's lifecycle starts at setup.
		ActivityController<SplashScreen> launch = Robolectric.buildActivity(SplashScreen.class);
		final SplashScreen splash = launch.get();
		// The PIN is stored as its SHA-256 hash.
		PreferencesUtils.savePin(splash, Utils.getSHA256FromString(pin));
		PreferencesUtils.savePharmacyId(splash, pharmacyId);
		PreferencesUtils.saveEmail(splash, email);
		PreferencesUtils.setNominationGranted(splash);
		PreferencesUtils.saveUserStatus(splash, "APPROVED");
		launch.setup();
		// SplashScreen has refreshed the pharmacy once both branding and adverts are saved.
		Host.idleUntil(() -> PreferencesUtils.getBranding(splash) != null && PreferencesUtils.getAdverts(splash) != null);
		// Five seconds of the looper's clock let timed work on the splash screen run before
		// EnterPin is taken as started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		EnterPin enterPin = Host.next(splash);
		Host.typePin(enterPin, pin);
		return Host.next(enterPin);
	}

	/** MXHSP001's hours for today, as the stand-in's data set has them. */
	private static String openingHoursToday() {
		// A special day's entry overrides the weekday, and null there means closed. That is why
		// containsKey, not a null check of get, decides whether the entry applies.
		Map<String, String> holidays = new HashMap<>();
		holidays.put("25/12/2026", null);
		holidays.put("28/12/2026", "10:00 - 16:00");
		holidays.put("01/01/2027", null);
		holidays.put("26/03/2027", "10:00 - 14:00");
		holidays.put("29/03/2027", "10:00 - 14:00");
		holidays.put("03/05/2027", "10:00 - 16:00");
		// Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, so
		// index 0 is never used and Sunday is closed. On a Thursday, 5 gives 08:30 - 20:00.
		String[] week = {null, null, "08:30 - 18:30", "08:30 - 18:30", "08:30 - 18:30", "08:30 - 20:00", "08:30 - 18:30", "09:00 - 17:00"};
		// Today's key uses the same dd/MM/yyyy form as the map's keys.
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		String hours = holidays.containsKey(today) ? holidays.get(today) : week[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];
		// A null result, from a closed weekday or a closed special day, gives the closed message;
		// a Saturday gives Open today: 09:00 - 17:00.
		return hours == null ? "The pharmacy is closed today" : "Open today: " + hours;
	}
}
