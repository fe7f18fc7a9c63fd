/*
 * Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (the host is absent on
 * these machines): keeps whether the map's zoom buttons are asked for.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControlsEnabled;

	public void setZoomControlsEnabled(final boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
