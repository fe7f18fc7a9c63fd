/*
 * Stand-in for Google Play services' com.google.android.gms.maps.Projection (the host is absent on
 * these machines): Web Mercator from latitude/longitude to the map view's pixels for the camera
 * position, with a world 256 dp wide at zoom 0 that doubles with each zoom level.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private static final double WORLD_SIZE_DP = 256;

	private final double worldSize;
	private final double centreX;
	private final double centreY;
	private final int width;
	private final int height;

	Projection(final CameraPosition camera, final int width, final int height, final float density) {
		this.worldSize = WORLD_SIZE_DP * density * Math.pow(2, camera.zoom);
		final LatLng target = camera.target != null ? camera.target : new LatLng(0, 0);
		this.centreX = worldX(target);
		this.centreY = worldY(target);
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(final LatLng location) {
		return new Point((int) Math.round(worldX(location) - centreX + width / 2.0),
				(int) Math.round(worldY(location) - centreY + height / 2.0));
	}

	private double worldX(final LatLng location) {
		return (location.longitude + 180) / 360 * worldSize;
	}

	private double worldY(final LatLng location) {
		final double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(location.latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
