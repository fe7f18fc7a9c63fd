/*
 * Carries one search request as a plain bean. Because it is Serializable, it can be passed whole
 * in an Intent extra or a Bundle, and only the fields that match searchType need to be set.
 */
package com.jalleno.lib.android.models.general;

import com.jalleno.lib.android.activities.ServicesMap;

import java.io.Serializable;

/**
 * What to search in the NHS services feed: the service type, the kind of search and its value
 * (postcode, name, place name, URI or coordinates), and the range in kilometres.
 */
public class SearchPlaceCriteria implements Serializable {

    /**
     * This stays fixed so that serialized instances remain readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both enums are nested in ServicesMap. Java serializes enum constants by name, so renaming a
     * constant breaks reading instances serialized before the rename.
     */
    private ServicesMap.MapServiceType serviceType;
    private ServicesMap.MapSearchType searchType;
    /**
     * The text fields default to null; searchType decides which of them is read.
     */
    private String postCode;
    private String name;
    private String placeName;
    private String uri;
    /**
     * Primitive doubles cannot be null, so an unset range or coordinate reads as 0.0 and cannot be
     * told apart from a real zero.
     */
    private double range;
    private double latitude;
    private double longitude;

    public ServicesMap.MapServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServicesMap.MapServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public ServicesMap.MapSearchType getSearchType() {
        return searchType;
    }

    public void setSearchType(ServicesMap.MapSearchType searchType) {
        this.searchType = searchType;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public double getRange() {
        return range;
    }

    public void setRange(double range) {
        this.range = range;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
