/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (the host is absent on
 * these machines). It keeps the markers, camera, my-location state, listeners and info window
 * adapter set on it; its MapView draws nothing. Camera animations end at once. With my location
 * on, it follows the LocationManager's providers while its view is resumed.
 * Besides the calls the app makes, a run or test can select a marker like a user would:
 * getMarkers() lists them, showInfoWindow(marker) opens a marker's info window through the
 * InfoWindowAdapter, performInfoWindowClick(marker) taps that window, performMyLocationButtonClick()
 * taps the my-location button and deliverMyLocation(location) reports a new position.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Owner {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private static final String TAG = "GoogleMap";
	private static final long LOCATION_INTERVAL_MS = 1000;

	private final MapView view;
	private final UiSettings uiSettings;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<>();
	private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();

	private boolean myLocationEnabled;
	private boolean active;
	private boolean followingLocation;
	private Location myLocation;

	private OnMyLocationChangeListener myLocationChangeListener;
	private OnMyLocationButtonClickListener myLocationButtonClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	private View infoWindow;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			deliverMyLocation(location);
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
			// Only positions matter
		}

		@Override
		public void onProviderEnabled(final String provider) {
			// Only positions matter
		}

		@Override
		public void onProviderDisabled(final String provider) {
			// Only positions matter
		}
	};

	GoogleMap(final MapView view) {
		this.view = view;
		this.uiSettings = new UiSettings();
	}

	public Marker addMarker(final MarkerOptions options) {
		final Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	/**
	 * Takes a marker off the map; Marker.remove() calls this.
	 */
	@Override
	public void removeMarker(final Marker marker) {
		if (markers.remove(marker)) {
			if (infoWindow != null && infoWindow.getTag() == marker) {
				hideInfoWindow();
			}
		}
	}

	/**
	 * Removes all markers (and the open info window); listeners and camera stay.
	 */
	public void clear() {
		markers.clear();
		hideInfoWindow();
	}

	/**
	 * @return the markers on the map, in the order they were added
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<>(markers);
	}

	public void moveCamera(final CameraUpdate update) {
		cameraPosition = update.position;
	}

	/**
	 * Moves the camera; the stand-in's animation ends at once.
	 */
	public void animateCamera(final CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public Projection getProjection() {
		return new Projection(cameraPosition, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Follows the user's position or stops. Needs the location
	 * permission: without it the position is never known.
	 */
	public void setMyLocationEnabled(final boolean enabled) {
		myLocationEnabled = enabled;
		followLocation();
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/**
	 * @return the user's last known position, or null
	 */
	public Location getMyLocation() {
		return myLocation;
	}

	public void setOnMyLocationChangeListener(final OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void setOnMyLocationButtonClickListener(final OnMyLocationButtonClickListener listener) {
		myLocationButtonClickListener = listener;
	}

	public void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/**
	 * Opens the marker's info window (closing any other), as a tap on the marker does: the
	 * adapter's getInfoWindow, else its getInfoContents in a plain frame, else the marker's title
	 * and snippet. Tapping the window calls the OnInfoWindowClickListener.
	 *
	 * @return the info window's view, or null when there is nothing to show
	 */
	public View showInfoWindow(final Marker marker) {
		hideInfoWindow();
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				final View contents = infoWindowAdapter.getInfoContents(marker);
				if (contents != null) {
					window = frame(contents);
				}
			}
		}
		if (window == null && marker.getTitle() != null) {
			final TextView text = new TextView(view.getContext());
			text.setTextColor(Color.BLACK);
			text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
			window = frame(text);
		}
		if (window != null) {
			window.setTag(marker);
			window.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					performInfoWindowClick(marker);
				}
			});
			infoWindow = window;
			view.showInfoWindow(window);
		}
		return window;
	}

	/**
	 * Closes the open info window, if any.
	 */
	public void hideInfoWindow() {
		if (infoWindow != null) {
			view.removeView(infoWindow);
			infoWindow = null;
		}
	}

	/**
	 * Taps the marker's info window: the OnInfoWindowClickListener is told.
	 */
	public void performInfoWindowClick(final Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/**
	 * Taps the my-location button: unless the listener handles it (returns true), the camera moves
	 * to the user's position when it is known.
	 *
	 * @return whether the listener handled the tap
	 */
	public boolean performMyLocationButtonClick() {
		final boolean handled = myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick();
		if (!handled && myLocation != null) {
			animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()),
					cameraPosition.zoom));
		}
		return handled;
	}

	/**
	 * Reports a new position of the user (as the location providers do while my location is on):
	 * it is kept and handed to the OnMyLocationChangeListener.
	 */
	public void deliverMyLocation(final Location location) {
		myLocation = location;
		if (myLocationEnabled && myLocationChangeListener != null) {
			myLocationChangeListener.onMyLocationChange(location);
		}
	}

	/**
	 * The view is resumed (true) or paused (false): positions are followed only while it is resumed.
	 */
	void setActive(final boolean active) {
		this.active = active;
		followLocation();
	}

	private void followLocation() {
		final boolean follow = active && myLocationEnabled;
		if (follow == followingLocation) {
			return;
		}
		final LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			if (follow) {
				Location lastKnown = null;
				for (final String provider : locationManager.getProviders(true)) {
					if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
						continue;
					}
					locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 0, locationListener, Looper.getMainLooper());
					final Location location = locationManager.getLastKnownLocation(provider);
					if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
						lastKnown = location;
					}
				}
				followingLocation = true;
				if (lastKnown != null) {
					// Reported after the caller's set-up, like a first fix
					final Location first = lastKnown;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (followingLocation) {
								deliverMyLocation(first);
							}
						}
					});
				}
			} else {
				locationManager.removeUpdates(locationListener);
				followingLocation = false;
			}
		} catch (SecurityException e) {
			Log.w(TAG, "No location permission: the user's position is not shown", e);
		}
	}

	private View frame(final View contents) {
		final FrameLayout frame = new FrameLayout(view.getContext());
		final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, view.getResources().getDisplayMetrics());
		frame.setPadding(padding, padding, padding, padding);
		frame.setBackgroundColor(Color.WHITE);
		frame.addView(contents);
		return frame;
	}
}
