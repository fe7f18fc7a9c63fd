/*
 * Robolectric test that a distance chosen on LocalServiceDistance, opened from Home's drawer, is
 * saved and preselected the next time the screen opens. choose opens the screen, sets the spinner,
 * accepts the confirmation and returns the saved value in miles.
 */
package com.jalleno.lib.android.activities;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.Spinner;

import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's drawer "Local services distance": the distance chosen is the one saved and shown next time. */
@RunWith(RobolectricTestRunner.class)
public class LocalServiceDistanceTest {

	@Before
	public void servers() {
		Host.startServers();
	}

	@Test
	public void chosenDistanceIsSaved() {
		Home home = HomeTest.signedIn("MXHSP001", "anna.smith@example.com", "1234");
		// Position 2 saves 10 miles and position 4 saves 50; the second call first checks that 10
		// is shown as selected.
		assertEquals(10, choose(home, 2));
		assertEquals(50, choose(home, 4));
	}

	/** Opens the screen from the drawer, picks the choice at position, confirms; returns the saved miles. */
	private static int choose(Home home, int position) {
		((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.local_services_distance, 0);
		LocalServiceDistance screen = Host.next(home);
		Spinner spinner = screen.findViewById(R.id.spinner_local_service_distance);
		// Before any distance is saved there is nothing to compare the spinner with.
		if (PreferencesUtils.isDistanceSet(screen)) {
			assertEquals(PreferencesUtils.getServiceDistance(screen), spinner.getSelectedItem());
		}
		spinner.setSelection(position);
		// Idling lets the selection take effect so the confirmation dialog is there to answer.
		shadowOf(Looper.getMainLooper()).idle();
		String message = Host.answerDialog(screen, true);
		// Answering yes closes the screen.
		assertTrue(screen.isFinishing());
		assertEquals("Local health services will now be searched within " + spinner.getSelectedItem() + " miles.", message);
		return PreferencesUtils.getServiceDistance(screen);
	}
}
