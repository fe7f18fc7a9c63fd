/*
 * Location lookup response: a status, a list of address results that each nest a geometry and then
 * a latitude and longitude, plus a raw response body that callers set. Only the first result is
 * exposed.
 */
package com.jalleno.lib.android.models.ws;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseServiceLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String status;

    private String responseBody;

    private ArrayList<Address> results;

    public String getStatus() {

        return status;

    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    /**
     * Returns just the first result, or null when the list is missing or empty; any further
     * results are ignored.
     */
    public Address getResults() {

        return results != null && results.size() > 0 ? results.get(0) : null;

    }

    public class Address implements Serializable {

        private static final long serialVersionUID = 1L;

        private Geometry geometry;

        public Geometry getGeometry() {
            return geometry;
        }

    }

    public class Geometry implements Serializable {

        private static final long serialVersionUID = 1L;

        private GeoLocation location;

        public GeoLocation getLocation() {
            return location;
        }

    }

    /**
     * Coordinates are doubles and read 0.0 when absent, since unset double fields stay at zero.
     */
    public class GeoLocation implements Serializable {

        private static final long serialVersionUID = 1L;

        private double lat;

        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

    }

}
