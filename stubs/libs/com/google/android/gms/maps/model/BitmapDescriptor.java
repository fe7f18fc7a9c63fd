/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (the host
 * is absent on these machines): a marker image, here a default pin of a given hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	private final float hue;

	BitmapDescriptor(final float hue) {
		this.hue = hue;
	}

	/**
	 * @return the pin's hue in degrees (0-360)
	 */
	public float getHue() {
		return hue;
	}
}
