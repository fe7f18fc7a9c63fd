package com.jalleno.lib.android.models.general;

import com.google.android.gms.maps.model.LatLng;

import in.nlopez.clustering.Clusterable;

/**
 * A service shown on the map: marker title and snippet (the postcode), its position, and the entry
 * opened on tap.
 */
public class ServiceMarker implements Clusterable {

    private final String title;
    private final String snippet;
    private final LatLng position;
    private final ServicesEntry entry;

    public ServiceMarker(String title, String snippet, LatLng position, ServicesEntry entry) {
        this.title = title;
        this.snippet = snippet;
        this.position = position;
        this.entry = entry;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public ServicesEntry getEntry() {
        return entry;
    }
}
