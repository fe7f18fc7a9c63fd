/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (the host is absent
 * on these machines): a marker on a GoogleMap, made by GoogleMap.addMarker.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	/**
	 * What a marker calls back on the map that holds it.
	 */
	public interface Owner {
		void removeMarker(Marker marker);
	}

	private final Owner owner;
	private final MarkerOptions options;

	public Marker(final Owner owner, final MarkerOptions options) {
		this.owner = owner;
		this.options = options;
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	/**
	 * @return the marker's pin; null for the default (red) one
	 */
	public BitmapDescriptor getIcon() {
		return options.getIcon();
	}

	/**
	 * Takes the marker off its map.
	 */
	public void remove() {
		owner.removeMarker(this);
	}
}
