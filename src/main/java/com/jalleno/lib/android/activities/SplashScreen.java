/*
 * Shows a splash fragment and, once the screen has stayed resumed for four seconds, opens PIN
 * entry if a PIN is stored or pharmacy-ID entry if not, finishing itself either way. The delayed
 * runnable is posted in onResume and removed in onPause, so leaving the screen and coming back
 * restarts the full delay.
 */
package com.jalleno.lib.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.BaseFragment;
import com.jalleno.lib.android.fragments.SplashFragment;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;

/**
 * Screen that appears on the starting of the application, for 4 seconds.
 * 
 */
public class SplashScreen extends BaseFragmentActivity {

	private static final long DELAY = 4000L;

	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// If this activity is not the root of its task, it closes at once and no second splash
		// flow starts.
		if (!isTaskRoot()) {
			finish();
			return;
		}

		if (savedInstanceState == null) {
			BaseFragment fragment = null;
			try {
				// Loads a replacement splash fragment by class name; any failure, such as the
				// class being absent, not instantiable or of the wrong type, falls back to
				// SplashFragment. This runs only on first creation.
				fragment = (BaseFragment) Class.forName("com.jalleno.android.overriden.FragmentSplash").newInstance();
			} catch (Exception e) {
				// Do nothing. This is expected sometimes
			}
			if (fragment != null) {
				addFragment(fragment, "fragmentSplash");
			} else {
				addFragment(new SplashFragment(), "fragmentSplash");
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendScreenView("Splash screen");
	}

	private final Runnable runnableOpenHomeScreen = new Runnable() {
		@Override
		public void run() {
			if (PreferencesUtils.getPin(SplashScreen.this) != null) {
				// Records a true flag through setPinScreenFromSplash before EnterPin is opened.
				PreferencesUtils.setPinScreenFromSplash(SplashScreen.this, true);
				Intent intent = new Intent(SplashScreen.this, EnterPin.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent(SplashScreen.this, EnterPharmacyId.class);
				startActivity(intent);
				finish();
			}

		}
	};

	private void runNextScreenTimer() {
		handler.postDelayed(runnableOpenHomeScreen, DELAY);
	}

	private void cancelNextScreenTimer() {
		handler.removeCallbacks(runnableOpenHomeScreen);
	}

	@Override
	protected void onResume() {
		super.onResume();
		runNextScreenTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		cancelNextScreenTimer();
	}
}
