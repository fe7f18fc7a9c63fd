package com.jalleno.lib.android.fragments.pharmacy;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.StandinGeocoder;
import com.jalleno.lib.android.activities.NavigationActivity;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** J20: pharmacy details (NavigationActivity tab 0). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandinGeocoder.class)
public class PharmacyDetailsFragmentTest {

	@Before
	public void servers() {
		Host.startServers();
	}

	@Test
	public void explore() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class).putExtra(NavigationActivity.SELECTED_INDEX, 0);
		NavigationActivity none = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== none\n" + Host.texts(none));
		System.out.println("alert " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
		Host.idleUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
		System.out.println("alert " + shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Host.logIn(none, "anna.smith@example.com", "1234", "MXHSP001", "APPROVED");
		Utils.getPharmacyInformations(none, false, null);
		Host.idleUntil(() -> PreferencesUtils.getBranding(none) != null);
		NavigationActivity.startActivity(none, 0);
		NavigationActivity details = Host.next(none);
		MapView map = details.findViewById(R.id.map_view);
		final GoogleMap[] g = new GoogleMap[1];
		Host.idleUntil(() -> { map.getMapAsync(m -> g[0] = m); return !g[0].getMarkers().isEmpty(); });
		System.out.println("== details\n" + Host.texts(details) + g[0].getMarkers().get(0).getPosition());
		details.findViewById(R.id.layout_website).performClick();
		System.out.println(Host.answerDialog(details, true));
		android.app.Activity web = Host.next(details);
		System.out.println("== web " + web + "\n" + Host.texts(web));
	}
}
