/*
 * Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (the host is absent on
 * these machines): the zoom buttons of the map view.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	private final MapView view;
	private boolean zoomControlsEnabled;

	UiSettings(final MapView view) {
		this.view = view;
	}

	public void setZoomControlsEnabled(final boolean enabled) {
		zoomControlsEnabled = enabled;
		view.showZoomControls(enabled);
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}
}
