/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapView (the host is absent on
 * these machines): a plain FrameLayout holding its GoogleMap and the open info window. It draws no
 * map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final GoogleMap map;
	private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
	private boolean created;

	public MapView(final Context context) {
		this(context, null);
	}

	public MapView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		map = new GoogleMap(this);
	}

	/**
	 * Must come first: then the map is ready.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		created = true;
		for (final OnMapReadyCallback callback : pendingCallbacks) {
			callback.onMapReady(map);
		}
		pendingCallbacks.clear();
	}

	/**
	 * Hands the map to the callback: now when onCreate has run, otherwise once it runs.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		if (created) {
			callback.onMapReady(map);
		} else {
			pendingCallbacks.add(callback);
		}
	}

	public void onStart() {
		// Nothing to load: the stand-in keeps no tiles
	}

	public void onResume() {
		map.setActive(true);
	}

	public void onPause() {
		map.setActive(false);
	}

	public void onStop() {
		// Nothing to release: positions stop being followed on pause
	}

	public void onLowMemory() {
		// The stand-in keeps no tiles to drop
	}

	public void onDestroy() {
		map.setActive(false);
	}

	public void onSaveInstanceState(final Bundle outState) {
		// The stand-in keeps no state beyond the markers the app adds again
	}

	/**
	 * Shows the info window in the middle of the map.
	 */
	void showInfoWindow(final View window) {
		addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
