/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (the host is
 * absent on these machines): what a marker added to the map shows.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;

	public MarkerOptions position(final LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(final String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(final String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(final BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
