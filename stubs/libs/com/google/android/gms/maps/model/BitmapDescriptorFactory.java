/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory (the
 * host is absent on these machines): default pins and the hues the app uses.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static final float HUE_RED = 0.0F;
	public static final float HUE_ORANGE = 30.0F;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker(final float hue) {
		return new BitmapDescriptor(hue);
	}
}
