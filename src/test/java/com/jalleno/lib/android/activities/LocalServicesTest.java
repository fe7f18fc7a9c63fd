/*
 * Robolectric tests of local health services: the flow chosen by the patient's country, and the
 * map of services found around the user, by postcode or by place name. They also cover a service's
 * details and how GPS off, a denied permission, an unanswered feed and an address lookup are
 * handled. The tests sign in through HomeTest.signedIn and reach the map through openLocalServices
 * and openMap. locationAt and handles set up the emulated device: its last known location, GPS,
 * location permission, and apps that answer dial and web intents. shown reads which services are
 * on the map by opening each marker's info window, while dialog and current find the screen's open
 * dialog and shown fragment.
 */
package com.jalleno.lib.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.conditions.WebViewFragment;
import com.jalleno.lib.android.fragments.localServices.LocalServicesFragment;
import com.jalleno.lib.android.models.general.SearchPlaceCriteria;
import com.jalleno.lib.android.models.general.ServiceMarker;
import com.jalleno.lib.android.models.general.ServicesEntry;
import com.jalleno.lib.android.tasks.GetAddressLocationTask;
import com.jalleno.lib.android.utils.ExceptionHandler;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;
import com.jalleno.lib.android.volley.VolleyClient;
import com.jalleno.lib.android.ws.WebServicesNHS;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28 local health services by the patient's country, J29 the services map and a service's details. */
@RunWith(RobolectricTestRunner.class)
public class LocalServicesTest {

	@Before
	public void servers() {
		Host.startServers();
	}

	/** England lists the four service kinds (GP opens the map); Wales opens its NHS directory page. */
	@Test
	public void picksServicesByTheCountry() throws Exception {
		// The England flow shows the services list; its GP entry starts the map for GP services.
		NavigationActivity england = openLocalServices(HomeTest.signedIn("MXHSP001", "anna.smith@example.com", "1234"), "England");
		england.findViewById(R.id.gp).performClick();
		Intent map = shadowOf(england).getNextStartedActivity();
		assertEquals(ServicesMap.class.getName(), map.getComponent().getClassName());
		assertEquals("GP", map.getStringExtra("title"));
		assertEquals(ServicesMap.MapServiceType.GP_SERVICE, map.getSerializableExtra(LocalServicesFragment.MAP_SERVICE_TYPE));

		String mail = "wales" + System.nanoTime() + "@example.com";
		// A second patient, in Wales, is registered and approved through the server endpoints so
		// it can sign in.
		Host.rx("sendNomination/", "{\"mail\":\"" + mail + "\",\"pin\":\"" + Utils.getSHA256FromString("5555")
				+ "\",\"pharmacyid\":\"MXHSP001\",\"mode\":\"new\",\"forename\":\"Gareth\",\"surname\":\"Evans\","
				+ "\"phone\":\"07700900009\",\"country\":\"Wales\",\"birthdate\":\"01/01/1980\",\"verifyby\":\"sms\"}");
		Host.admin("/patient/approve?mail=" + mail);
		final NavigationActivity wales = openLocalServices(HomeTest.signedIn("MXHSP001", mail, "5555"), "Wales");
		// For Wales the flow shows a web page, the Welsh NHS directory, in place of the services
		// list.
		Host.idleUntil(() -> current(wales) instanceof WebViewFragment);
		WebView page = current(wales).getView().findViewById(R.id.web_view);
		assertEquals("http://www.wales.nhs.uk/ourservices/directory", shadowOf(page).getLastLoadedUrl());
	}

	/**
	 * Around the user within the saved distance (50 miles from Leeds reaches Manchester), then a postcode
	 * (two pages) and a place name (chooser) typed in the search; one with no result; clusters and details.
	 */
	@Test
	public void findsServicesOnTheMap() {
		Home home = HomeTest.signedIn("MXHSP001", "anna.smith@example.com", "1234");
		((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.local_services_distance, 0);
		LocalServiceDistance distance = Host.next(home);
		((Spinner) distance.findViewById(R.id.spinner_local_service_distance)).setSelection(4);
		assertEquals("Local health services will now be searched within 50 miles.", Host.answerDialog(distance, true));
		assertTrue(distance.isFinishing());

		// The user is placed in Leeds with GPS on and location permission granted.
		locationAt(53.795620, -1.545560, true);
		final ServicesMap services = openMap(home);
		final GoogleMap map = mapOf(services);
		Host.idleUntil(() -> !map.getMarkers().isEmpty());
		// Three services on two markers: one marker is a cluster, which shown reads through its
		// chooser list.
		assertEquals(Arrays.asList("Leeds City Medical Practice", "Park Square Surgery", "Piccadilly Medical Centre"), shown(services, map));
		assertEquals(2, map.getMarkers().size());

		services.searchView.setQuery("sw1a 1aa", true);
		// The wait ends only once the camera has moved south of latitude 52, so the markers are
		// those of the new search, not the Leeds ones.
		Host.idleUntil(() -> !map.getMarkers().isEmpty() && map.getCameraPosition().target.latitude < 52);
		// The camera centres on the postcode's position.
		assertEquals(new LatLng(51.501009, -0.141588), map.getCameraPosition().target);
		assertEquals(Arrays.asList("Covent Garden Medical Centre", "Lambeth Walk Group Practice", "Marylebone Health Centre",
				"Pimlico Health Practice", "Soho Family Practice", "St James's Surgery", "Victoria Medical Centre"), shown(services, map));

		services.searchView.setQuery("Leeds", true);
		// A place name gives a list of matching places to choose from.
		Host.idleUntil(() -> dialog(services) != null);
		ListView places = dialog(services).getDialog().findViewById(R.id.places_list);
		assertEquals("Places matching \"Leeds\"", ((TextView) dialog(services).getDialog().findViewById(R.id.txt_dialog_title)).getText().toString());
		assertEquals(2, places.getAdapter().getCount());
		places.performItemClick(null, 0, 0);
		// After the first place is chosen, the camera moves back north of latitude 53 and the
		// Leeds area services return.
		Host.idleUntil(() -> !map.getMarkers().isEmpty() && map.getCameraPosition().target.latitude > 53);
		assertEquals(Arrays.asList("Leeds City Medical Practice", "Park Square Surgery", "Piccadilly Medical Centre"), shown(services, map));

		Marker manchester = null;
		// The Manchester service is found by its title; its info window leads straight to
		// ServiceDetails, so it has a marker of its own rather than a cluster.
		for (Marker marker : map.getMarkers()) {
			if ("Piccadilly Medical Centre".equals(marker.getTitle())) {
				manchester = marker;
			}
		}
		map.showInfoWindow(manchester).performClick();
		ServiceDetails details = Host.next(services);
		assertEquals("Piccadilly Medical Centre", ((TextView) details.findViewById(R.id.service_name)).getText().toString());
		assertEquals("10 Piccadilly\nManchester", ((TextView) details.findViewById(R.id.service_address)).getText().toString());
		assertEquals("0161 496 0401", ((TextView) details.findViewById(R.id.phone_number_text)).getText().toString());
		// An app must answer dial intents for tel URIs, so the call has somewhere to go.
		handles(Intent.ACTION_DIAL, "tel");
		details.findViewById(R.id.call_service).performClick();
		assertEquals("Would you like to call this number?", Host.answerDialog(details, true));
		// The dialled number has its spaces removed.
		assertEquals("tel:01614960401", shadowOf(details).getNextStartedActivity().getDataString());
		handles(Intent.ACTION_VIEW, "http");
		details.findViewById(R.id.get_direction).performClick();
		// The destination is formatted from float values widened to double, so the expected string
		// is built the same way to match digits beyond the float's precision.
		assertEquals(String.format(Locale.US, "http://maps.google.com/maps?saddr=53.800755,-1.549077&daddr=%.10f,%.10f", 53.4815f, -2.236f),
				shadowOf(details).getNextStartedActivity().getDataString());

		services.searchView.setQuery("Atlantis", true);
		// A search with no result shows a toast and clears the markers.
		Host.idleUntil(() -> "No services found nearby.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(map.getMarkers().isEmpty());
	}

	/** GPS off asks to open the location settings; a denied permission shows a note, the my-location button asks again. */
	@Test
	public void mapWithoutGpsOrPermission() {
		Home home = HomeTest.signedIn("MXHSP001", "anna.smith@example.com", "1234");
		// GPS is off, and location permission stays refused, because locationAt grants it only
		// with GPS on.
		locationAt(53.795620, -1.545560, false);
		// The settings intent must resolve for the screen to start it.
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), new ResolveInfo());
		final ServicesMap services = openMap(home);
		// The question about GPS comes before the permission screen.
		assertEquals("Location services are off. Would you like to turn them on?", Host.answerDialog(services, true));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(services).getNextStartedActivity().getAction());

		// The map then starts Dexter's screen to request location permission.
		DexterActivity dexter = Host.next(services);
		String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
		// The request is answered as denied, using the request code Dexter used.
		dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_DENIED});
		Host.idleUntil(() -> Host.texts(services).contains("Location permission denied: nearby services cannot be shown."));
		GoogleMap map = mapOf(services);
		assertTrue(map.getMarkers().isEmpty());

		// Robolectric's PackageManager counts every permission the app's manifest requests as granted; as the
		// system after the denial, it answers "denied" once the permission is no longer among the granted ones
		android.content.pm.PackageInfo app = shadowOf(services.getPackageManager()).getInternalMutablePackageInfo(services.getPackageName());
		app.requestedPermissions[Arrays.asList(app.requestedPermissions).indexOf(Manifest.permission.ACCESS_FINE_LOCATION)] = "denied";
		// With the permission now refused by the system, the my-location button offers the app's
		// settings page instead of asking again.
		map.performMyLocationButtonClick();
		assertEquals("Location permission is needed to show services near you. Grant it in the app settings.", Host.answerDialog(services, true));
		Intent settings = shadowOf(services).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + services.getPackageName(), settings.getDataString());
	}

	/** A feed that gives no answer at all (here, nothing listens) fails as a network error, which the user is told to check. */
	@Test
	public void feedWithoutAnAnswer() {
		final SearchPlaceCriteria criteria = new SearchPlaceCriteria();
		criteria.setServiceType(ServicesMap.MapServiceType.GP_SERVICE);
		criteria.setSearchType(ServicesMap.MapSearchType.URI);
		// Port 1 on the loopback address, where nothing listens, so the connection fails.
		criteria.setUri("http://127.0.0.1:1/organisations/gppractices/location?range=5");
		// A one-element array lets the thread's lambda hand its exception back to the test.
		final Exception[] failure = new Exception[1];
		// The search runs on its own thread while the test idles the main looper until that thread
		// ends.
		final Thread search = new Thread(() -> {
			try {
				new WebServicesNHS(VolleyClient.getInstance()).getListOfPlaces(RuntimeEnvironment.getApplication(), criteria, 1);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		search.start();
		Host.idleUntil(() -> !search.isAlive());
		assertEquals("Please check your internet connection.",
				ExceptionHandler.checkIfNetworkException(failure[0], RuntimeEnvironment.getApplication()).getMessage());
	}

	/** Looking up an address with the action-bar indicator asked for opens no blocking dialog. */
	@Test
	public void addressLookupOnTheActionBar() {
		LocalServiceDistance screen = Robolectric.buildActivity(LocalServiceDistance.class).setup().get();
		// The lookup of Leeds is started on the distance screen; afterwards there may be no latest
		// dialog at all.
		new GetAddressLocationTask(screen, "Finding", "Finding the address", true, false, null, "Leeds").execute();
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Home's local-services tile: NavigationActivity on tab 4, once the patient's details (country) are in. */
	private static NavigationActivity openLocalServices(final Home home, final String country) {
		// Waits until the user's details are stored with the expected country, since the flow
		// shown depends on the country.
		Host.idleUntil(() -> PreferencesUtils.getUserDetails(home) != null && country.equals(PreferencesUtils.getUserDetails(home).getCountry()));
		home.findViewById(R.id.btn_local_health_services).performClick();
		final NavigationActivity flow = Host.next(home);
		// Waits until the flow's fragment exists and has its view, so its buttons can be clicked.
		Host.idleUntil(() -> current(flow) != null && current(flow).getView() != null);
		return flow;
	}

	/** Local services -> GP -> the map (which starts Dexter's permission screen). */
	private static ServicesMap openMap(Home home) {
		NavigationActivity flow = openLocalServices(home, "England");
		flow.findViewById(R.id.gp).performClick();
		return Host.next(flow);
	}

	/** The host's location: GPS on or off; permission granted when on. */
	private static void locationAt(double latitude, double longitude, boolean gpsOn) {
		// Permission is granted only with GPS on, so a call with GPS off leaves it refused.
		if (gpsOn) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		// The location, stamped with the current time, becomes the GPS provider's last known
		// location.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	private static GoogleMap mapOf(ServicesMap services) {
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) services.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
		return map[0];
	}

	/**
	 * The services on the map, sorted: a marker's info window opens ServiceDetails, a cluster's the
	 * "Choose a service" list.
	 */
	private static List<String> shown(ServicesMap services, GoogleMap map) {
		List<String> names = new ArrayList<>();
		// Each marker's info window is clicked. A single service starts ServiceDetails with its
		// entry, while a cluster starts nothing and shows the chooser instead.
		for (Marker marker : map.getMarkers()) {
			map.showInfoWindow(marker).performClick();
			Intent details = shadowOf(services).getNextStartedActivity();
			if (details != null) {
				names.add(((ServicesEntry) details.getSerializableExtra(ServiceDetails.ENTRY)).getTitle());
			} else {
				shadowOf(Looper.getMainLooper()).idle();
				AlertDialogFragment chooser = dialog(services);
				assertEquals("Choose a service", ((TextView) chooser.getDialog().findViewById(R.id.txt_dialog_title)).getText().toString());
				ListView list = chooser.getDialog().findViewById(R.id.places_list);
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					names.add(((ServiceMarker) list.getAdapter().getItem(i)).getTitle());
				}
				// The chooser is dismissed and the looper idled so that the next marker starts
				// with no dialog open.
				chooser.dismiss();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// No started activity may be left unread, so each click started at most one.
		assertNull(shadowOf(services).getNextStartedActivity());
		// Sorted so the result does not depend on marker order.
		Collections.sort(names);
		return names;
	}

	private static AlertDialogFragment dialog(ServicesMap services) {
		Fragment fragment = services.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
		// Only a dialog that is showing counts, so a dismissed or not yet shown chooser gives
		// null, which the waits above rely on.
		return fragment instanceof AlertDialogFragment && ((AlertDialogFragment) fragment).getDialog() != null
				&& ((AlertDialogFragment) fragment).getDialog().isShowing() ? (AlertDialogFragment) fragment : null;
	}

	private static Fragment current(NavigationActivity flow) {
		return flow.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Another app on the host handles the action for URIs of the scheme (a dialer, a maps app, settings). */
	private static void handles(String action, String scheme) {
		// An activity in another package, named after the scheme, is added with a filter for the
		// action, the default category and the scheme, so matching intents resolve to it.
		android.content.ComponentName other = new android.content.ComponentName("other.app", "other.app." + scheme);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
		android.content.IntentFilter filter = new android.content.IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, filter);
	}
}
