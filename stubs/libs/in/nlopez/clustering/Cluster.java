/*
 * Stand-in for the in.nlopez.clustering map marker clustering library (not served by the
 * registry): points lying close together at the map's zoom, painted as one marker.
 */
package in.nlopez.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Cluster<T extends Clusterable> {
	private final List<T> markers = new ArrayList<>();

	Cluster(final T first) {
		markers.add(first);
	}

	void add(final T point) {
		markers.add(point);
	}

	/**
	 * @return the cluster's points, the first one being the one it started from
	 */
	public List<T> getMarkers() {
		return markers;
	}

	/**
	 * @return the mean position of the cluster's points
	 */
	public LatLng getCenter() {
		double latitude = 0;
		double longitude = 0;
		for (final T point : markers) {
			latitude += point.getPosition().latitude;
			longitude += point.getPosition().longitude;
		}
		return new LatLng(latitude / markers.size(), longitude / markers.size());
	}
}
