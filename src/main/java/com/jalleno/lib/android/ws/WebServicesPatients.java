/*
 * Builds leaflet search URLs for the API at PATIENTS_BASE_URL and parses each JSON reply into
 * ResponseDrugLeaflet through GsonParser. Every public method picks one of four path prefixes,
 * passes it with the letter or keyword to getPatientsUrlForService, fetches the body synchronously
 * through the shared VolleyClient, and parses it.
 */
package com.jalleno.lib.android.ws;

import android.content.Context;
import android.net.Uri;

import com.jalleno.lib.android.models.ws.ResponseDrugLeaflet;
import com.jalleno.lib.android.volley.VolleyClient;

/**
 * Handles all transactions with Patients.co.uk
 *
 *
 */

public class WebServicesPatients {

    private final VolleyClient syncHttpClient;

    /**
     * @param syncHttpClient the http client
     */
    public WebServicesPatients(VolleyClient syncHttpClient) {
        this.syncHttpClient = syncHttpClient;
    }

    /**
     * Added as the apikey query parameter after the encoded search term on every request.
     */
    private static final String PATIENTS_API_KEY	= "PATIENTS_API_KEY_PLACEHOLDER";
    private static final String PATIENTS_BASE_URL = "https://api.patient.co.uk";
    /**
     * The four prefixes differ by leaflet set (pil or pplus) and by search kind (keyword or atoz);
     * each ends in a slash so the term forms the last path segment.
     */
    private static final String GET_PATIENT_LEAFLETS_BY_KEYWORD = "/search/pil/";
    private static final String GET_PATIENT_PLUS_LEAFLETS_BY_KEYWORD = "/search/pplus/";
    private static final String GET_PATIENT_LEAFLETS_BY_A_Z = "/search/pil/atoz/";
    private static final String GET_PATIENT_PLUS_LEAFLETS_BY_A_Z = "/search/pplus/atoz/";

    /**
     * Only the keyword is trimmed, then encoded as one path segment, so "HIV/AIDS" is sent as
     * "HIV%2FAIDS". A null keyword is appended as the text "null".
     */
    private String getPatientsUrlForService(String apiSuffix, String searchByKeyword) {
        if (searchByKeyword != null) {
            searchByKeyword = searchByKeyword.trim();
        }

        String apiKey = "?apikey=" + PATIENTS_API_KEY;
        // For the letter "a" with the pil A-Z prefix this gives "/search/pil/atoz/a?apikey=…"
        // after the base URL.
        return PATIENTS_BASE_URL + apiSuffix + Uri.encode(searchByKeyword) + apiKey;
    }

    private String get(String url, Context context) throws Exception {
        return syncHttpClient.getSync(context, url, null);
    }

    public ResponseDrugLeaflet getPatientLeafletsByLetter(String letter, Context context) throws
            Exception {
        // The letter goes through the same trimming and encoding as a keyword; only the prefix
        // differs.
        String url = getPatientsUrlForService(GET_PATIENT_LEAFLETS_BY_A_Z, letter);
        return GsonParser.parse(get(url, context), ResponseDrugLeaflet.class);
    }

    public ResponseDrugLeaflet getPatientLeafletsByKeyword(String keyword, Context context)	throws
            Exception {
        String url = getPatientsUrlForService(GET_PATIENT_LEAFLETS_BY_KEYWORD, keyword);
        return	GsonParser.parse(get(url, context), ResponseDrugLeaflet.class);
    }

    public ResponseDrugLeaflet getPatientPlusLeafletsByLetter(String letter, Context context) throws
            Exception {
        String url = getPatientsUrlForService(GET_PATIENT_PLUS_LEAFLETS_BY_A_Z, letter);
        return	GsonParser.parse(get(url, context), ResponseDrugLeaflet.class);
    }

    public ResponseDrugLeaflet getPatientPlusLeafletsByKeyword(String keyword, Context context)	throws Exception {
        String url = getPatientsUrlForService(GET_PATIENT_PLUS_LEAFLETS_BY_KEYWORD,	keyword);
        return GsonParser.parse(get(url, context), ResponseDrugLeaflet.class);
    }
}
