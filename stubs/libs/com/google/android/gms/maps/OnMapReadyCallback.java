/*
 * Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback (the host is
 * absent on these machines).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
