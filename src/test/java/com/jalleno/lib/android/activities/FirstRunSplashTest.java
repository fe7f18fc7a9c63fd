/*
 * Starts the servers, builds SplashScreen and advances the main looper by hand to check when the
 * splash moves on and where it goes. With nothing stored it opens EnterPharmacyId after 4 s. With
 * a pharmacy id and a PIN hash stored it refreshes the pharmacy's branding, then opens EnterPin
 * marked as coming from the splash.
 */
package com.jalleno.lib.android.activities;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;

import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SplashScreen and J35: the 4 s splash, the background pharmacy refresh and the stored branding. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunSplashTest {

	@Before
	public void servers() {
		Host.startServers();
	}

	/** Fresh install: nothing before 4 s, then EnterPharmacyId. */
	@Test
	public void freshInstallGoesToEnterPharmacyId() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// At 3.9 s the splash is still open; a further 0.2 s, 4.1 s in all, passes the 4 s delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(Host.next(splash) instanceof EnterPharmacyId);
	}

	/** A signed-up user (PIN and pharmacy stored): the splash refreshes the pharmacy, its colours brand EnterPin. */
	@Test
	public void storedPinRefreshesPharmacyAndGoesToEnterPin() {
		PreferencesUtils.savePharmacyId(RuntimeEnvironment.getApplication(), "MXHSP001");
		// The PIN is stored as its SHA-256 hash, the same form the sign-up flow stores.
		PreferencesUtils.savePin(RuntimeEnvironment.getApplication(), Utils.getSHA256FromString("1234"));
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The refreshed branding is waited for before the 4 s run out, so EnterPin is built with
		// High Street Pharmacy's data.
		Host.idleUntil(() -> PreferencesUtils.getBranding(splash) != null
				&& "High Street Pharmacy".equals(PreferencesUtils.getBranding(splash).getPharmacyName()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		EnterPin pin = Host.next(splash);
		assertTrue(PreferencesUtils.isPinScreenFromSplash(pin));
		LayerDrawable background = (LayerDrawable) pin.findViewById(R.id.btn_one).getBackground().getCurrent();
		// The first gradient colour of layer 1 in the keypad button's background must equal
		// #1B5E20, the colour expected from the refreshed branding.
		assertEquals(Color.parseColor("#1B5E20"), ((GradientDrawable) background.getDrawable(1)).getColors()[0]);
	}
}
