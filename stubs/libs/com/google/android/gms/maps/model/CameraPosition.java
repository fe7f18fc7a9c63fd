/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition (the host is
 * absent on these machines): where the map is centred and at which zoom level.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	private CameraPosition(final LatLng target, final float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}

	public static final class Builder {
		private LatLng target;
		private float zoom;

		public Builder target(final LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(final float zoom) {
			this.zoom = zoom;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom);
		}
	}
}
