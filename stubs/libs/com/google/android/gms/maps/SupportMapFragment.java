/*
 * Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment (the host is
 * absent on these machines): a plain support Fragment whose view is a stand-in MapView, with the
 * MapView following the fragment's lifecycle.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
	private MapView mapView;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mapView = new MapView(inflater.getContext());
		mapView.onCreate(savedInstanceState);
		return mapView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		for (final OnMapReadyCallback callback : pendingCallbacks) {
			mapView.getMapAsync(callback);
		}
		pendingCallbacks.clear();
	}

	/**
	 * Hands the map to the callback: now when the fragment's view exists, otherwise once it does.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		if (mapView != null && getView() != null) {
			mapView.getMapAsync(callback);
		} else {
			pendingCallbacks.add(callback);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		mapView.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onStop() {
		mapView.onStop();
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onLowMemory() {
		if (mapView != null) {
			mapView.onLowMemory();
		}
		super.onLowMemory();
	}

	@Override
	public void onDestroyView() {
		mapView.onDestroy();
		mapView = null;
		super.onDestroyView();
	}
}
