/*
 * Turns a place name into coordinates: it formats the name into the geocoding URL, fetches the
 * body synchronously through the shared VolleyClient, parses it with GsonParser and builds a
 * LatLng from the location inside the result's geometry.
 */
package com.jalleno.lib.android.ws;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.jalleno.lib.android.models.ws.ResponseServiceLocation;
import com.jalleno.lib.android.volley.VolleyClient;

public class WebServicesGoogleMaps {
    private final VolleyClient syncHttpClient;

    public WebServicesGoogleMaps(VolleyClient syncHttpClient)	{
        this.syncHttpClient = syncHttpClient;
    }

    /**
     * Passes null as the third getSync argument, as the other clients do.
     */
    private String get(String url, Context context) throws Exception {
        return syncHttpClient.getSync(context, url, null);
    }

    private static final String URL_GOOGLE_PLACEHOLDER	=	"https://maps.googleapis.com/" +
            "maps/api/geocode/json?address=%s&sensor=true";

    public	LatLng	getGeolocationFromAddress(String placeName, Context context)	throws Exception	{
        // String.format inserts placeName as given, with no URL encoding in this class.
        String url = String.format(URL_GOOGLE_PLACEHOLDER,	placeName);
        ResponseServiceLocation response = GsonParser.parse(get(url, context),	ResponseServiceLocation
                .class);
        ResponseServiceLocation.GeoLocation geoLocation = response.getResults().getGeometry()
                .getLocation();
        return new	LatLng(geoLocation.getLat(), geoLocation.getLng());
    }
}
