/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (the host is absent
 * on these machines): the camera position a move or animation ends at.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(final CameraPosition position) {
		this.position = position;
	}
}
