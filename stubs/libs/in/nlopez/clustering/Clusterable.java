/*
 * Stand-in for the in.nlopez.clustering map marker clustering library (not served by the
 * registry): a point that can be clustered.
 */
package in.nlopez.clustering;

public interface Clusterable {
	com.google.android.gms.maps.model.LatLng getPosition();
}
