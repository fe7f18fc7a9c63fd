package com.jalleno.lib.android;

import android.app.Activity;
import android.os.Looper;

import com.jalleno.lib.android.activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would, with Robolectric as the host: the App is created, the launcher
 * SplashScreen comes up, the clock runs past the splash and the next screen opens. Prints each
 * screen's texts and saves its picture under target/screens/. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Host.startServers();
		Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
		show(screen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		show(Host.next(screen));
	}

	private static void show(Activity screen) throws Exception {
		String name = screen.getClass().getSimpleName();
		System.out.println("== " + name + " (" + Host.screenshot(screen, name) + ")\n" + Host.texts(screen));
	}
}
