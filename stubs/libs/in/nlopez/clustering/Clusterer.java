/*
 * Stand-in for the in.nlopez.clustering map marker clustering library (not served by the
 * registry). Clusters the points that lie within CLUSTER_RADIUS_DP of each other on the map at its
 * current camera (zoom), then paints one marker per lone point and one per cluster through the
 * painting listeners, which are handed the markers made.
 */
package in.nlopez.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class Clusterer<T extends Clusterable> {
	/** Points closer than this on screen (in dp) to a cluster's first point join the cluster */
	private static final float CLUSTER_RADIUS_DP = 40;

	public interface OnPaintingMarkerListener<T extends Clusterable> {
		MarkerOptions onCreateMarkerOptions(T data);

		void onMarkerCreated(Marker marker, T data);
	}

	public interface OnPaintingClusterListener<T extends Clusterable> {
		MarkerOptions onCreateClusterMarkerOptions(Cluster<T> cluster);

		void onMarkerCreated(Marker marker, Cluster<T> cluster);
	}

	private final Context context;
	private final GoogleMap map;
	private final List<T> points = new ArrayList<>();
	private final List<Marker> paintedMarkers = new ArrayList<>();
	private OnPaintingMarkerListener<T> markerListener;
	private OnPaintingClusterListener<T> clusterListener;

	public Clusterer(final Context context, final GoogleMap map) {
		this.context = context;
		this.map = map;
	}

	public void addAll(final List<T> points) {
		this.points.addAll(points);
	}

	public void setOnPaintingMarkerListener(final OnPaintingMarkerListener<T> listener) {
		markerListener = listener;
	}

	public void setOnPaintingClusterListener(final OnPaintingClusterListener<T> listener) {
		clusterListener = listener;
	}

	/**
	 * Clusters the points at the map's current camera and repaints them, replacing the markers
	 * painted before.
	 */
	public void forceUpdate() {
		for (final Marker marker : paintedMarkers) {
			marker.remove();
		}
		paintedMarkers.clear();

		for (final Cluster<T> cluster : cluster()) {
			if (cluster.getMarkers().size() == 1) {
				final T point = cluster.getMarkers().get(0);
				final MarkerOptions options = markerListener != null ? markerListener.onCreateMarkerOptions(point)
						: new MarkerOptions().position(point.getPosition());
				final Marker marker = map.addMarker(options);
				paintedMarkers.add(marker);
				if (markerListener != null) {
					markerListener.onMarkerCreated(marker, point);
				}
			} else {
				final MarkerOptions options = clusterListener != null ? clusterListener.onCreateClusterMarkerOptions(cluster)
						: new MarkerOptions().position(cluster.getCenter()).title(String.valueOf(cluster.getMarkers().size()));
				final Marker marker = map.addMarker(options);
				paintedMarkers.add(marker);
				if (clusterListener != null) {
					clusterListener.onMarkerCreated(marker, cluster);
				}
			}
		}
	}

	/**
	 * Each point joins the nearest cluster whose first point lies within the radius on screen, or
	 * starts a cluster of its own.
	 */
	private List<Cluster<T>> cluster() {
		final Projection projection = map.getProjection();
		final double radius = CLUSTER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
		final List<Cluster<T>> clusters = new ArrayList<>();
		final List<Point> anchors = new ArrayList<>();
		for (final T point : points) {
			final Point screen = projection.toScreenLocation(point.getPosition());
			int nearest = -1;
			double nearestDistance = radius;
			for (int i = 0; i < anchors.size(); i++) {
				final double distance = Math.hypot(screen.x - anchors.get(i).x, screen.y - anchors.get(i).y);
				if (distance <= nearestDistance) {
					nearest = i;
					nearestDistance = distance;
				}
			}
			if (nearest < 0) {
				clusters.add(new Cluster<>(point));
				anchors.add(screen);
			} else {
				clusters.get(nearest).add(point);
			}
		}
		return clusters;
	}
}
