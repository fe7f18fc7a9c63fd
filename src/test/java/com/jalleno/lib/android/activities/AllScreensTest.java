/*
 * Reads every activity the manifest declares from the package manager, builds each one through its
 * full Robolectric lifecycle, and records only failures whose cause chain holds a missing
 * resource, an inflation error or a missing or mistyped class. The test passes only when that list
 * ends empty.
 */
package com.jalleno.lib.android.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.InflateException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every activity the manifest declares can be created with its layouts, menus and resources. */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

	@Test
	@SuppressWarnings("unchecked")
	public void everyActivityOpensWithoutResourceErrors() throws Exception {
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// The floor on the count stops the loop from passing when the package info lists only a
		// few activities.
		assertTrue(activities.length > 30);
		List<String> failures = new ArrayList<>();
		for (ActivityInfo info : activities) {
			try {
				Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(info.name)).setup().get();
				activity.getWindow().getDecorView();
			} catch (Throwable e) {
				// a screen opened without the extras its caller gives may fail on them; resources may not
				for (Throwable cause = e; cause != null; cause = cause.getCause()) {
					if (cause instanceof Resources.NotFoundException || cause instanceof InflateException
							|| cause instanceof ClassNotFoundException || cause instanceof ClassCastException) {
						failures.add(info.name + ": " + cause);
						// The break records at most one cause per activity, the outermost one that
						// matches.
						break;
					}
				}
			}
		}
		// Comparing against an empty list puts every failing activity and its cause into the
		// assertion message at once.
		assertEquals(new ArrayList<String>(), failures);
	}
}
