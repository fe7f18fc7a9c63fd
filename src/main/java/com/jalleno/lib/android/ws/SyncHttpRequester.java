/*
 * Offers one synchronous entry point over the four web-service clients: each public method
 * forwards its arguments to the patients, NHS, Rx or Google Maps client and returns what it
 * yields. Rx calls are routed through rxWebServices.validateRxResponse before being returned, and
 * most are then cast to the concrete response type. The single instance is created on the first
 * getInstance call and builds all four clients around one VolleyClient, so they share the same
 * client object.
 */
package com.jalleno.lib.android.ws;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.jalleno.lib.android.models.general.Leaflet;
import com.jalleno.lib.android.models.general.SearchPlaceCriteria;
import com.jalleno.lib.android.models.general.ServicesFeed;
import com.jalleno.lib.android.models.ws.BaseJsonResponse;
import com.jalleno.lib.android.models.ws.Credentials;
import com.jalleno.lib.android.models.ws.Nomination;
import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.models.ws.ResponseDrugsDB;
import com.jalleno.lib.android.models.ws.ResponseNotification;
import com.jalleno.lib.android.models.ws.ResponseOrderStatus;
import com.jalleno.lib.android.models.ws.ResponseOrders;
import com.jalleno.lib.android.models.ws.ResponsePharmacyInformations;
import com.jalleno.lib.android.models.ws.ResponseUserDetails;
import com.jalleno.lib.android.volley.VolleyClient;

import java.util.ArrayList;

public class SyncHttpRequester {

    public static final int WEB_SERVICE_RESPONSE_OK = 0;

    /**
     * Created lazily by getInstance; stays null until the first call.
     */
    private static SyncHttpRequester syncHttpRequester;
    private	final	WebServicesPatients	patientWebServices;
    private	final	WebServicesNHS	nhsWebServices;
    private	final	WebServicesRX	rxWebServices;
    private final   WebServicesGoogleMaps   googleMapsWebServices;

    /**
     * The first call builds the instance and later calls return the same object, so the four
     * clients are created once.
     */
    public static SyncHttpRequester getInstance() {
        if (syncHttpRequester == null) {
            syncHttpRequester = new SyncHttpRequester();
        }
        return syncHttpRequester;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private SyncHttpRequester() {
        // One VolleyClient is passed to all four clients, so their requests go through the same
        // client object.
        VolleyClient	volleyClient	=	VolleyClient.getInstance();
        patientWebServices	=	new	WebServicesPatients(volleyClient);
        nhsWebServices	=	new	WebServicesNHS(volleyClient);
        rxWebServices	=	new	WebServicesRX(volleyClient);
        googleMapsWebServices   =   new WebServicesGoogleMaps(volleyClient);
    }



    /**
     * Returns what WebServicesPatients yields for the letter; the letter is trimmed and
     * URL-encoded there before the request.
     */
    public ArrayList<Leaflet> getPatientLeafletsByLetter(String letter, Context context)	throws Exception	{
        return	patientWebServices.getPatientLeafletsByLetter(letter,	context);
    }

    public ArrayList<Leaflet> getPatientLeafletsByKeyword(String keyword, Context context)	throws Exception	{
        return	patientWebServices.getPatientLeafletsByKeyword(keyword,	context);
    }

    public	ArrayList<Leaflet>	getPatientPlusLeafletsByLetter(String	letter, Context context)	throws Exception	{
        return	patientWebServices.getPatientPlusLeafletsByLetter(letter,	context);
    }

    public	ArrayList<Leaflet>	getPatientPlusLeafletsByKeyword(String	keyword, Context context)	throws Exception	{
        return	patientWebServices.getPatientPlusLeafletsByKeyword(keyword,	context);
    }


    /**
     * Returns null without any request when the criteria's service type has no NHS path;
     * pageNumber is appended as the page query parameter.
     */
    public ServicesFeed getFeed(Context context, SearchPlaceCriteria searchPlaceCriteria, int
            pageNumber) throws Exception{
        return nhsWebServices.getListOfPlaces(context, searchPlaceCriteria, pageNumber);
    }

    /**
     * Declared as Object, though the NHS call gives a ResponseMatchingServices whose search phrase
     * is set to the place name.
     */
    public Object getServicesByLocation(Context context, SearchPlaceCriteria	searchPlaceCriteria)
            throws	Exception	{
        return	nhsWebServices.getMatchingServicesByLocation(context,	searchPlaceCriteria);
    }

    public ResponseOrders getAllRepeats(Context context) throws Exception{
        // validateRxResponse gets the context and the raw response; its result is cast to
        // ResponseOrders, so a different returned subtype would throw ClassCastException. The same
        // pattern holds for each cast call below.
        return (ResponseOrders)rxWebServices.validateRxResponse(context,
                rxWebServices.getAllRepeatsStatus(context));
    }

    public ResponseOrders sendRepeatOrder(Context context, ArrayList<Repeat> repeatsList)
            throws Exception{
        return (ResponseOrders)rxWebServices.validateRxResponse(context, rxWebServices
                .sendRepeatOrder(context, repeatsList));
    }

    /**
     * sendNomination and sendUserDetails both take a Nomination and both cast to
     * ResponseUserDetails, but go to different Rx calls.
     */
    public ResponseUserDetails sendNomination(Context context, Nomination nomination) throws Exception{
        return (ResponseUserDetails)rxWebServices.validateRxResponse(context,	rxWebServices
                .sendNomination(context, nomination));
    }

    public ResponseNotification updateGcmRegistrationId(Context context, String gcmRegistrationId)
            throws Exception{
        return (ResponseNotification)rxWebServices.validateRxResponse(context, rxWebServices
                .updateGcmRegistrationId(context, gcmRegistrationId));
    }

    public ResponsePharmacyInformations getPharmacyInformations(Context context, String pharmacyId)
            throws Exception{
        return (ResponsePharmacyInformations)rxWebServices.validateRxResponse(context,
                rxWebServices.getPharmacyInformations(context, pharmacyId));
    }

    public ResponseUserDetails getUserDetails(Context context, Credentials credentials) throws
            Exception{
        return (ResponseUserDetails)rxWebServices.validateRxResponse(context, rxWebServices
                .getUserDetails(context, credentials));
    }

    /**
     * orderId is a long and status a string, both passed on unchanged to the Rx call.
     */
    public ResponseOrderStatus setOrderStatus(Context context, long orderId, String status) throws
            Exception{
        return (ResponseOrderStatus)rxWebServices.validateRxResponse(context, rxWebServices
                .setOrderStatus(context, orderId, status));
    }

    /**
     * No cast here: the validated BaseJsonResponse is returned as is, as in the other methods
     * returning that type.
     */
    public BaseJsonResponse sendAuthorisationCode(Context context, String authorisationCode)
            throws Exception{
        return rxWebServices.validateRxResponse(context, rxWebServices.sendAuthorisationCode(context, authorisationCode));
    }

    public BaseJsonResponse resendAuthorisationCodes(Context context) throws Exception{
        return rxWebServices.validateRxResponse(context, rxWebServices.resendAuthorisationCodes(context));
    }

    public BaseJsonResponse changePin(Context context, String newPin) throws Exception{
        return rxWebServices.validateRxResponse(context, rxWebServices.changePin(context, newPin));
    }

    /**
     * resetPinCode takes only the email; resetPin below takes the email, the reset code and the
     * new PIN.
     */
    public BaseJsonResponse	resetPinCode(Context context, String email) throws Exception	{
        return	rxWebServices.validateRxResponse(context,	rxWebServices.resetPinCode(context,	email));
    }

    /**
     * The email and the PIN are passed as strings, while the repeat ids are Long
     * values.
     */
    public ResponseOrders removeOrders(Context context, String email, String pin,
									   ArrayList<Long> repeatIds) throws Exception{
        // repeatIds pass through unchanged with the email and PIN to the Rx removal call, and the
        // validated result is cast to ResponseOrders.
        return	(ResponseOrders)	rxWebServices.validateRxResponse(context,
                rxWebServices.removeOrders(context,	email,	pin,	repeatIds));
    }

    public BaseJsonResponse resetPin(Context context, String email, String resetCode, String
            newPin) throws Exception{
        return	rxWebServices.validateRxResponse(context, rxWebServices.resetPin(context, email,
                resetCode,	newPin));
    }

    public ResponseUserDetails sendUserDetails(Context context, Nomination nomination) throws
            Exception{
        return (ResponseUserDetails)rxWebServices.validateRxResponse(context,	rxWebServices
                .sendUserDetails(context, nomination));
    }

    /**
     * Plain pass-through with no request and no validation in this class.
     */
    public String getDrugsDbFileAddress() {
        return rxWebServices.getDrugsDbFileAddress();
    }

    public ResponseDrugsDB getDrugsDB(Context context) throws Exception{
        return (ResponseDrugsDB)rxWebServices.validateRxResponse(context,	rxWebServices
                .getDrugsDB(context));
    }

    public BaseJsonResponse	acceptTerms(Context context) throws Exception	{
        return	rxWebServices.validateRxResponse(context, rxWebServices.acceptTerms(context));
    }

    /**
     * Returns a LatLng built from the location in the parsed geocoding response.
     */
    public LatLng getGeolocationFromAddress(String placeName, Context context) throws Exception{
        return googleMapsWebServices.getGeolocationFromAddress(placeName, context);
    }
}
