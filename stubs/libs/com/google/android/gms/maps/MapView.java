/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapView (the host is absent on
 * these machines): a plain FrameLayout that draws its GoogleMap's markers (pins in their hues) and
 * the user's position on a blank ground, holds the open info window, the zoom buttons and the
 * my-location button, and opens a marker's info window when the marker is tapped.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";
	private static final int GROUND_COLOUR = 0xFFE8E6E1;
	private static final int MY_LOCATION_COLOUR = 0xFF4285F4;
	private static final float PIN_RADIUS_DP = 8;
	private static final float TOUCH_SLOP_DP = 24;

	private final GoogleMap map;
	private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private boolean created;
	private View zoomControls;
	private View myLocationButton;

	public MapView(final Context context) {
		this(context, null);
	}

	public MapView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		density = getResources().getDisplayMetrics().density;
		setWillNotDraw(false);
		setBackgroundColor(GROUND_COLOUR);
		map = new GoogleMap(this);
	}

	/**
	 * Must come first: restores the camera saved by onSaveInstanceState, then the map is ready.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			final double[] camera = savedInstanceState.getDoubleArray(STATE_CAMERA);
			if (camera != null) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(camera[0], camera[1]), (float) camera[2]));
			}
		}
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
		final CameraPosition camera = map.getCameraPosition();
		outState.putDoubleArray(STATE_CAMERA, new double[] { camera.target.latitude, camera.target.longitude, camera.zoom });
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		final Projection projection = map.getProjection();
		final float radius = PIN_RADIUS_DP * density;
		for (final Marker marker : map.getMarkers()) {
			final Point point = projection.toScreenLocation(marker.getPosition());
			final float hue = marker.getIcon() != null ? marker.getIcon().getHue() : BitmapDescriptorFactory.HUE_RED;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.HSVToColor(new float[] { hue, 1, 1 }));
			canvas.drawCircle(point.x, point.y - radius, radius, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(density);
			paint.setColor(Color.HSVToColor(new float[] { hue, 1, 0.5F }));
			canvas.drawCircle(point.x, point.y - radius, radius, paint);
		}
		final Location myLocation = map.getMyLocation();
		if (map.isMyLocationEnabled() && myLocation != null) {
			final Point point = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(MY_LOCATION_COLOUR);
			canvas.drawCircle(point.x, point.y, radius * 0.75F, paint);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			final Marker marker = markerAt(event.getX(), event.getY());
			if (marker != null) {
				// A tap on a marker centres it and opens its info window
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom));
				map.showInfoWindow(marker);
			} else {
				map.hideInfoWindow();
			}
			performClick();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	private Marker markerAt(final float x, final float y) {
		final Projection projection = map.getProjection();
		final float radius = PIN_RADIUS_DP * density;
		Marker nearest = null;
		double nearestDistance = TOUCH_SLOP_DP * density;
		for (final Marker marker : map.getMarkers()) {
			final Point point = projection.toScreenLocation(marker.getPosition());
			final double distance = Math.hypot(point.x - x, point.y - radius - y);
			if (distance <= nearestDistance) {
				nearest = marker;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	/**
	 * Shows the info window just above the centre, where a tapped marker sits.
	 */
	void showInfoWindow(final View window) {
		final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		params.bottomMargin = (int) (4 * PIN_RADIUS_DP * density);
		addView(window, params);
	}

	void showZoomControls(final boolean show) {
		if (show && zoomControls == null) {
			final LinearLayout buttons = new LinearLayout(getContext());
			buttons.setOrientation(LinearLayout.VERTICAL);
			buttons.addView(zoomButton("+", 1));
			buttons.addView(zoomButton("\u2212", -1));
			zoomControls = buttons;
			addView(buttons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
		} else if (!show && zoomControls != null) {
			removeView(zoomControls);
			zoomControls = null;
		}
	}

	void showMyLocationButton(final boolean show) {
		if (show && myLocationButton == null) {
			final Button button = new Button(getContext());
			button.setText("\u25CE");
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					map.performMyLocationButtonClick();
				}
			});
			myLocationButton = button;
			addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		} else if (!show && myLocationButton != null) {
			removeView(myLocationButton);
			myLocationButton = null;
		}
	}

	private Button zoomButton(final String label, final int step) {
		final Button button = new Button(getContext());
		button.setText(label);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				final CameraPosition camera = map.getCameraPosition();
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(camera.target, camera.zoom + step));
			}
		});
		return button;
	}
}
