/*
 * Checks pharmacy details on NavigationActivity's tab 0 after the app has fetched a pharmacy's
 * information into preferences, with geocoding handled by the shadow in @Config. detailsOf is the
 * shared setup: it stores a pharmacy id, triggers the fetch, waits until the stored branding
 * carries the expected name, then opens tab 0 again and returns the new activity. The tests then
 * read the joined screen texts, the map marker, the confirm dialogs before links and calls, and
 * the cases with default or wiped data. Opening hours are checked at chosen times of day by moving
 * the default time zone and restoring it in a finally block.
 */
package com.jalleno.lib.android.fragments.pharmacy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.StandinGeocoder;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.activities.NavigationActivity;
import com.jalleno.lib.android.activities.PharmacyDetails;
import com.jalleno.lib.android.activities.WebViewActivity;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.ws.GsonParser;
import com.jalleno.lib.android.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: pharmacy details, NavigationActivity's tab 0, with the map geocoded by the stand-in geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandinGeocoder.class)
public class PharmacyDetailsFragmentTest {

	@Before
	public void servers() {
		Host.startServers();
	}

	/** Each pharmacy's stored details, a marker at its postcode, its links each asked first, then opened with their title, and its phone dialled after a confirm. */
	@Test
	public void showsPharmacyWithMapAndLinks() {
		// The screen texts are joined with newlines, so each contains check pins several
		// neighbouring lines in order.
		NavigationActivity details = detailsOf("MXHSP001", "High Street Pharmacy");
		String texts = Host.texts(details);
		assertTrue(texts, texts.contains("High Street Pharmacy\nWestminster\n12 Victoria Street\nWestminster\nLondon\nSW1A 1AA\nPriya Patel\nTom Hughes\nOpen today: "));
		assertTrue(texts, texts.contains("Thursday\n08:30 - 20:00\n"));
		assertTrue(texts, texts.contains("Sunday\nClosed\n"));
		assertTrue(texts, texts.contains("Flu vaccination\n"));
		assertTrue(texts, texts.contains("28/12/2026: 10:00 - 16:00\n"));
		assertTrue(texts, texts.contains("Free prescription collection from local surgeries. Wheelchair access.\n"));
		// The marker lies at the coordinates the configured geocoder shadow gives for this
		// postcode.
		assertEquals(new LatLng(51.501009, -0.141588), marker(details));

		// links[i] holds the expected title and URL for buttons[i].
		String[][] links = {{"High Street Pharmacy", "http://www.brand.example/branches/westminster"},
				{"Like us on Facebook", "http://www.facebook.example/highstreetpharmacy"},
				{"Follow us on Twitter", "http://www.twitter.example/highstreetrx"}};
		int[] buttons = {R.id.layout_website, R.id.btn_facebook, R.id.btn_twitter};
		for (int i = 0; i < buttons.length; i++) {
			details.findViewById(buttons[i]).performClick();
			// Each link is confirmed first; after a yes, Host.next gives the WebViewActivity that
			// was started.
			assertEquals("Would you like to view the website?", Host.answerDialog(details, true));
			WebViewActivity web = Host.next(details);
			assertEquals(links[i][0], web.getSupportActionBar().getTitle().toString());
			assertEquals(links[i][1], shadowOf(web.<android.webkit.WebView>findViewById(R.id.web_view)).getLastLoadedUrl());
		}

		callsThePharmacy(details);

		// Fetching a second pharmacy replaces the stored details, and the new screen shows that
		// pharmacy's address, staff, hours and marker.
		details = detailsOf("MXRVP002", "Riverside Pharmacy");
		texts = Host.texts(details);
		assertTrue(texts, texts.contains("Riverside Pharmacy\nLeeds City\n5 Boar Lane\nLeeds\nLS1 4AP\nHannah Clarke\n"));
		assertTrue(texts, texts.contains("Wednesday\n09:00 - 13:00\n"));
		assertEquals(new LatLng(53.79562, -1.54556), marker(details));
	}

	/** The older details screen (PharmacyDetails) shows the pharmacy's number; a tap asks, then dials it. */
	@Test
	public void olderDetailsScreenCallsThePharmacy() {
		// This call only stores the first pharmacy's branding; PharmacyDetails is then built
		// without extras and shows it.
		detailsOf("MXHSP001", "High Street Pharmacy");
		callsThePharmacy(Robolectric.buildActivity(PharmacyDetails.class).setup().get());
	}

	/** The call button shows High Street Pharmacy's number; a tap asks, then opens the phone's dialer on it. */
	private static void callsThePharmacy(BaseFragmentActivity details) {
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "dialer";
		dialer.activityInfo.name = "Dialer";
		// Robolectric's package manager knows no dialer, so one is registered for the exact
		// ACTION_DIAL intent, with the number's spaces included.
		shadowOf(details.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:020 7946 0101")), dialer);
		Button call = details.findViewById(R.id.btn_call_pharmacy);
		assertTrue(call.isShown());
		assertEquals("020 7946 0101", call.getText().toString());
		call.performClick();
		assertEquals("Would you like to call this number?", Host.answerDialog(details, true));
		// After a yes, the next started activity carries the tel: URI.
		assertEquals("tel:020 7946 0101", shadowOf(details).getNextStartedActivity().getDataString());
	}

	/**
	 * The default branding the App seeds (no pharmacy fetched) has no address to find: the code's
	 * dialog. With nothing stored at all (as after the data wipe) the "no data" view shows instead.
	 */
	@Test
	public void withoutPharmacyDetails() {
		NavigationActivity details = Robolectric.buildActivity(NavigationActivity.class, tab0()).setup().get();
		// The location dialog comes asynchronously, after the geocoding of the seeded branding
		// fails.
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Couldn't find the pharmacy location.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, details.findViewById(R.id.screen_content).getVisibility());

		// With preferences wiped, a freshly built screen hides its content and shows the no-data
		// text.
		PreferencesUtils.clearPreferences(details);
		details = Robolectric.buildActivity(NavigationActivity.class, tab0()).setup().get();
		assertEquals(View.GONE, details.findViewById(R.id.screen_content).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.txt_no_data_for_pharmacy).getVisibility());
	}

	/**
	 * Bank holidays: listed with their hours or the closed text; a holiday is today when its date
	 * lies within both bounds, a malformed date never. "Open today": at 09:30 the day's hours, at
	 * 17:30 closed unless the day closes later; the weekly rows always show the stored hours.
	 */
	@Test
	public void openingHoursAndBankHolidayRules() {
		// There are four holidays: closed, open with hours, a date in another format, and an empty
		// object; the last two must never count as today.
		BrandingData branding = GsonParser.parse("{\"bank_holidays\":[{\"date\":\"25/12/2026\",\"open\":\"00:00\",\"close\":\"00:00\",\"closed\":true},"
				+ "{\"date\":\"28/12/2026\",\"open\":\"10:00\",\"close\":\"16:00\",\"closed\":false},{\"date\":\"2026-12-25\"},{}]}", BrandingData.class);
		List<BrandingData.BankHoliday> holidays = branding.getBankHolidays();
		GregorianCalendar christmas = new GregorianCalendar(2026, Calendar.DECEMBER, 25);
		assertEquals("25/12/2026: Closed", holidays.get(0).toString(RuntimeEnvironment.getApplication()));
		assertEquals("28/12/2026: 10:00 - 16:00", holidays.get(1).toString(RuntimeEnvironment.getApplication()));
		assertTrue(holidays.get(0).isHolidayToday(christmas, christmas));
		assertFalse(holidays.get(1).isHolidayToday(christmas, christmas));
		// The second holiday is today only when the upper bound reaches its date.
		assertTrue(holidays.get(1).isHolidayToday(christmas, new GregorianCalendar(2026, Calendar.DECEMBER, 28)));
		assertFalse(holidays.get(2).isHolidayToday(christmas, christmas));
		assertFalse(holidays.get(3).isHolidayToday(christmas, christmas));

		NavigationActivity details = detailsOf("MXHSP001", "High Street Pharmacy");
		// The container child count depends on how the fetched holidays are laid out and is
		// checked as a whole.
		assertEquals(6, ((ViewGroup) details.findViewById(R.id.bank_holidays_container)).getChildCount());
		// The default zone is saved here so that the finally block restores it for other tests.
		TimeZone zone = TimeZone.getDefault();
		try {
			// The closing times are indexed Monday 0 to Sunday 6; null means closed on Sunday.
			String[] closes = {"18:30", "18:30", "18:30", "20:00", "18:30", "17:00", null};
			for (int hour : new int[] {9, 17}) {
				TimeZone.setDefault(zoneAt(hour));
				// The screen is restarted for each hour because "Open today" is worked out when
				// the screen is built.
				NavigationActivity.startActivity(details, 0);
				details = Host.next(details);
				// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so Monday (2+5)%7 = 0 and Sunday
				// (1+5)%7 = 6.
				int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
				String close = closes[day];
				// For example, at 17:30 on Saturday 1050 < 17*60 = 1020 is false, so the day shows
				// Closed; on Thursday 1050 < 1200 holds, so it shows "08:30 - 20:00".
				boolean open = close != null && hour * 60 + 30 < Integer.parseInt(close.substring(0, 2)) * 60 + Integer.parseInt(close.substring(3));
				// Saturday (index 5) opens at 09:00, and every other open day at 08:30.
				assertEquals("Open today: " + (open ? (day == 5 ? "09:00" : "08:30") + " - " + close : "Closed"),
						((TextView) details.findViewById(R.id.open_today)).getText().toString());
				// The weekly Thursday row shows the stored hours whatever the current time.
				assertEquals("08:30 - 20:00", ((TextView) details.findViewById(R.id.txt_thursday)).getText().toString());
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** A zone where it is now hour:30. */
	private static TimeZone zoneAt(int hour) {
		// The epoch starts at UTC midnight, so this is the number of milliseconds since midnight
		// UTC today.
		long now = System.currentTimeMillis() % (24 * 3600000L);
		long offset = hour * 3600000L + 30 * 60000L - now;
		// Adding or removing a whole day keeps the time of day but brings the offset into
		// -10h..+14h; for example, at 20:00 UTC with hour 9 the raw value is -10.5h, which becomes
		// +13.5h.
		offset = offset > 14 * 3600000L ? offset - 24 * 3600000L : offset < -10 * 3600000L ? offset + 24 * 3600000L : offset;
		return new SimpleTimeZone((int) offset, "Test");
	}

	/** Fetches the pharmacy's information as the app refreshes it (getPharmacyInformations/), then opens tab 0 as Home's tile does. */
	static NavigationActivity detailsOf(String pharmacyId, String name) {
		NavigationActivity from = Robolectric.buildActivity(NavigationActivity.class, tab0()).setup().get();
		// The id must be stored before getPharmacyInformations, which fetches for the stored
		// pharmacy.
		PreferencesUtils.savePharmacyId(from, pharmacyId);
		Utils.getPharmacyInformations(from, false, null);
		// The fetch ends asynchronously; a matching pharmacy name shows that the new branding was
		// saved.
		Host.idleUntil(() -> name.equals(PreferencesUtils.getBranding(from).getPharmacyName()));
		NavigationActivity.startActivity(from, 0);
		return Host.next(from);
	}

	private static Intent tab0() {
		return new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class).putExtra(NavigationActivity.SELECTED_INDEX, 0);
	}

	private static LatLng marker(NavigationActivity details) {
		MapView mapView = details.findViewById(R.id.map_view);
		// A one-element array holds the map, because the callback lambda cannot assign a local
		// variable.
		final GoogleMap[] map = new GoogleMap[1];
		mapView.getMapAsync(googleMap -> map[0] = googleMap);
		// The test waits until the screen has added its marker, then returns the first marker's
		// position.
		Host.idleUntil(() -> !map[0].getMarkers().isEmpty());
		return map[0].getMarkers().get(0).getPosition();
	}
}
