/*
 * Queries the NHS syndication API for GP practices, hospitals, opticians and dentists.
 * getSpecialist turns the criteria's service type into a path, a format placeholder adds the
 * search part and query, and getNHSUrlForServices prefixes the base URL; get then fetches the body
 * through the shared VolleyClient and maps some HTTP error statuses to Maps exceptions.
 * getMatchingServicesByLocation parses the reply as JSON with GsonParser, while getListOfPlaces
 * parses it as XML with XmlPlacesParser.
 */
package com.jalleno.lib.android.ws;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.jalleno.lib.R;
import com.jalleno.lib.android.models.exceptions.Maps404Exception;
import com.jalleno.lib.android.models.exceptions.MapsException;
import com.jalleno.lib.android.models.general.SearchPlaceCriteria;
import com.jalleno.lib.android.models.general.ServicesFeed;
import com.jalleno.lib.android.models.ws.ResponseMatchingServices;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.utils.XmlPlacesParser;
import com.jalleno.lib.android.volley.VolleyClient;

import java.util.concurrent.ExecutionException;

public class WebServicesNHS {

    private final VolleyClient syncHttpClient;

    public WebServicesNHS(VolleyClient syncHttpClient)	{
        this.syncHttpClient = syncHttpClient;
    }

    /**
     * Status 400 becomes MapsException and 404 becomes Maps404Exception, both carrying the
     * no_services_nearby message. Any other status, or a cause that is not a VolleyError or carries
     * no response (a timeout or no connection), rethrows the original ExecutionException.
     */
    private String get(Context context, String url) throws Exception {
        String result;
        try {
            // Only ExecutionException is caught here; any other exception from getSync passes up
            // unchanged.
            result = syncHttpClient.getSync(context, url, null);
        } catch (ExecutionException e) {
            // The networkResponse null check comes first so the status code below can be read
            // without a NullPointerException.
            if (e.getCause() instanceof VolleyError && ((VolleyError) e.getCause()).networkResponse != null) {
                VolleyError volleyError = (VolleyError) e.getCause();
                int statusCode = volleyError.networkResponse.statusCode;
                switch (statusCode) {
                    case MapsException.BAD_REQUEST:
                        throw new MapsException(context.getString(R.string.no_services_nearby));
                    case MapsException.SERVICES_NOT_FOUND:
                        throw new Maps404Exception(context.getString(R.string.no_services_nearby));
                    default:
                        throw e;
                }
            } else {
                throw e;
            }
        }
        return result;
    }

    /**
     * Joined into each placeholder below when the class loads, so every NHS URL carries the same
     * key.
     */
    private static final String NHS_API_KEY	=	"NHS_API_KEY_PLACEHOLDER";
    private static final String NHS_BASE_URL = "http://v1.syndication.nhschoices.nhs.uk";
    private static final String GET_GP_PRACTICES = "/organisations/gppractices";
    private static final String GET_DENTISTS = "/organisations/dentists";
    private static final String GET_OPTICIANS = "/organisations/opticians";
    private static final String GET_HOSPITALS = "/organisations/hospitals";

    /**
     * Appended to three placeholders; with page 2 it gives "&page=2". GET_LOCATION_PLACEHOLDER has
     * no page part.
     */
    private static final String PAGE_NUMBER	=	"&page=%d";

    /**
     * %.0f rounds the range to a whole number, so a range of 4.6 is sent as "5".
     */
    private static final String GET_LOCATION_PLACEHOLDER	=	"/place/%s?apikey=" +
            NHS_API_KEY	+	"&range=%.0f";
    private static final String GET_POSTCODE_PLACEHOLDER	=	"/postcode/%s?apikey=" +
            NHS_API_KEY	+	"&range=%.0f" +	PAGE_NUMBER;

    /**
     * Coordinates get ten decimals: a latitude of 51.5 becomes "51.5000000000".
     */
    private static final String GET_GEOLOCATION_PLACEHOLDER	=	"/location?apikey=" +
            NHS_API_KEY	+	"&range=%.0f&latitude=%.10f&longitude=%.10f" +	PAGE_NUMBER;

    private static final String GET_NAME_PLACEHOLDER	=	"/name/%s?apikey=" +
            NHS_API_KEY	+	PAGE_NUMBER;

    public	ResponseMatchingServices	getMatchingServicesByLocation(Context context, SearchPlaceCriteria
            searchPlaceCriteria)	throws	Exception	{

        String specialistType = getSpecialist(searchPlaceCriteria);
        // The place name is URL-encoded, the range is rounded as above, and the specialist path
        // goes in front, e.g. "/organisations/gppractices/place/Leeds?apikey=…&range=5".
        String url = specialistType
                +	String.format(RxConstants.LOCALE,	GET_LOCATION_PLACEHOLDER,
                Uri.encode(searchPlaceCriteria.getPlaceName()), searchPlaceCriteria.getRange());

        url = getNHSUrlForServices(url);
        String responseString = get(context, url);
        ResponseMatchingServices result = GsonParser.parse(responseString, ResponseMatchingServices.class);
        // Stores the unencoded place name on the result so it records what was searched.
        result.setSearchPhrase(searchPlaceCriteria.getPlaceName());
        return	result;
    }

    private String getNHSUrlForServices(String apiSuffix) {
        return NHS_BASE_URL + apiSuffix;
    }


    public ServicesFeed	getListOfPlaces(Context	context, SearchPlaceCriteria searchPlaceCriteria,
                                        int	pageNumber) throws	Exception	{
        String responseString = null;
        String specialistType = getSpecialist(searchPlaceCriteria);
        // An unmatched service type returns null before any request is made.
        if (specialistType == null) {
            return null;
        }
        switch (searchPlaceCriteria.getSearchType())	{
            case POSTCODE:
                // Upper-cased with the fixed locale, so "ab1" is sent as "AB1" whatever the device
                // locale; it is not URL-encoded.
                String postcode = searchPlaceCriteria.getPostCode()
                        .toUpperCase(RxConstants.LOCALE);
                String url =	specialistType	+ String.format(RxConstants.LOCALE,
                        GET_POSTCODE_PLACEHOLDER, postcode,
                        searchPlaceCriteria.getRange(), pageNumber);

                url = getNHSUrlForServices(url);
                responseString = get(context, url);

                break;
            case NAME:
                // The name goes into the URL encoded as one path segment.
                String encodedLocationName = Uri.encode(searchPlaceCriteria.getName());
                String nameUrl =	specialistType	+ String.format(RxConstants.LOCALE,
                        GET_NAME_PLACEHOLDER,
                        encodedLocationName, pageNumber);

                nameUrl = getNHSUrlForServices(nameUrl);
                responseString = get(context, nameUrl);
                break;
            case GEOLOCATION:
                String geolocationUrl =	specialistType	+ String.format(RxConstants.LOCALE,
                        GET_GEOLOCATION_PLACEHOLDER, searchPlaceCriteria.getRange(),
                        searchPlaceCriteria.getLatitude(), searchPlaceCriteria.getLongitude(),
                        pageNumber);

                geolocationUrl = getNHSUrlForServices(geolocationUrl);
                responseString = get(context, geolocationUrl);
                break;
            case URI:
                // The stored URI is used as the full URL: no base URL or specialist path is added,
                // only "&page=N", so it must already carry a query string.
                String uri = searchPlaceCriteria.getUri() + String.format
                        (RxConstants.LOCALE,	PAGE_NUMBER, pageNumber);
                responseString = get(context, uri);
                break;
            // An unhandled search type leaves responseString null, and that null still goes to
            // XmlPlacesParser.
            default:
                break;
        }
        XmlPlacesParser xmlPlacesParser	=	new XmlPlacesParser();
        return xmlPlacesParser.parse(responseString);
    }

    /**
     * Maps the four known service types to their paths; any other type gives null, which makes
     * getListOfPlaces return null.
     */
    private String getSpecialist(SearchPlaceCriteria searchPlaceCriteria) {
        String specialistType = null;
        switch (searchPlaceCriteria.getServiceType()) {
            case GP_SERVICE:
                specialistType = GET_GP_PRACTICES;
                break;
            case HOSPITALS_SERVICE:
                specialistType = GET_HOSPITALS;
                break;
            case OPTICIAN_SERVICE:
                specialistType = GET_OPTICIANS;
                break;
            case DENTIST_SERVICE:
                specialistType = GET_DENTISTS;
                break;
            default:
                break;
        }
        return specialistType;
    }
}
