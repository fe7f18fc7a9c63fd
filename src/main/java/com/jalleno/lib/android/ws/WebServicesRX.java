/*
 * Builds JSON request bodies for a pharmacy repeat-prescription web service, posts them through a
 * shared VolleyClient and maps each reply onto a model class with GsonParser. Each request method
 * follows the same path: it fills a JSONObject, mostly with the email, PIN and pharmacy id held in
 * PreferencesUtils, then resolves its endpoint by appending a service path to the base URL chosen
 * from the build type. It hands the body to post, which stamps platform, app and branding versions
 * onto it before sending. Parsed replies are returned unchecked; status handling lives in
 * validateRxResponse, which none of the request methods call, so a caller passes the parsed
 * response to it when error codes should become exceptions and preference updates.
 */
package com.jalleno.lib.android.ws;

import android.content.Context;

import com.jalleno.lib.BuildConfig;
import com.jalleno.lib.android.app.App;
import com.jalleno.lib.android.models.exceptions.CodeForPinResetAlreadySentException;
import com.jalleno.lib.android.models.exceptions.ExistingUserException;
import com.jalleno.lib.android.models.exceptions.InvalidPinException;
import com.jalleno.lib.android.models.exceptions.RxWebServiceException;
import com.jalleno.lib.android.models.exceptions.TermsAndConditionsException;
import com.jalleno.lib.android.models.exceptions.UserDisabledException;
import com.jalleno.lib.android.models.exceptions.VerificationCodeAlreadySentException;
import com.jalleno.lib.android.models.general.Drug;
import com.jalleno.lib.android.models.ws.BaseJsonResponse;
import com.jalleno.lib.android.models.ws.Credentials;
import com.jalleno.lib.android.models.ws.Nomination;
import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.models.ws.RequestPharmacyInformations;
import com.jalleno.lib.android.models.ws.ResponseDrugsDB;
import com.jalleno.lib.android.models.ws.ResponseNotification;
import com.jalleno.lib.android.models.ws.ResponseOrderStatus;
import com.jalleno.lib.android.models.ws.ResponseOrders;
import com.jalleno.lib.android.models.ws.ResponsePharmacyInformations;
import com.jalleno.lib.android.models.ws.ResponseUserDetails;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.RxConstants;
import com.jalleno.lib.android.utils.Utils;
import com.jalleno.lib.android.volley.VolleyClient;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServicesRX {
    /**
     * Both base addresses end in a slash and every service path below ends in one too, so
     * concatenation yields the base followed by a path such as "getDrugsDB/" with a single
     * separator between them.
     */
    private static final String BASE_URL_PRODUCTION = "https://api.example/2.0/";
    private static final String BASE_URL_TEST = "https://api-test.example/2.0/";
    /**
     * Endpoint path segments, each appended to the base URL; several differ from their constant
     * names, for example GET_ALL_REPEATS maps to "getAllOrders/" and SEND_AUTHORISATION_CODE to
     * "confirmPhoneNumber/".
     */
    private static final String GET_DRUGS_DB = "getDrugsDB/";
    private static final String GET_ALL_REPEATS = "getAllOrders/";
    private static final String REMOVE_ORDER = "removeOrder/";
    private static final String SEND_REPEAT_ORDER = "sendOrder/";
    private static final String SEND_NOMINATION = "sendNomination/";
    private static final String SEND_USER_DETAILS = "sendUserDetails/";
    private static final String GET_PHARMACY_INFORMATIONS = "getPharmacyInformations/";
    private static final String UPDATE_GCM_REGISTRATION_ID = "updatePushNotificationsId/";
    private static final String SET_ORDER_STATUS = "setOrderStatus/";
    private static final String GET_USER_DETAILS = "getUserDetails/";
    private static final String GET_DRUGS_FILE = "getDrugsFile/";
    private static final String SEND_AUTHORISATION_CODE = "confirmPhoneNumber/";
    private static final String RESEND_CONFIRMATION_CODES = "resendConfirmationCodes/";
    private static final String SEND_RESET_PIN_CODE = "sendResetPinCode/";
    private static final String RESET_PIN = "resetPin/";
    private static final String CHANGE_PIN = "changePin/";

    private static final String ACCEPT_TERMS = "acceptTerms/";

    /**
     * Client shared by every request; only its postSync method is used, and the constructor stores
     * it without a null check, so a null client only surfaces as a NullPointerException on the
     * first post.
     */
    private final VolleyClient syncHttpClient;

    public WebServicesRX(final VolleyClient syncClient) {
        this.syncHttpClient = syncClient;
    }

    /**
     * Chooses production only when BuildConfig.BUILD_TYPE equals "release" exactly, since
     * contentEquals is case-sensitive; any other build type, such as "debug", gets the test
     * server.
     */
    private static String getBaseUrl() {
        // The build type is fixed to "release", so the production server is always used
        if (BuildConfig.BUILD_TYPE.contentEquals("release")) {
            return BASE_URL_PRODUCTION;
        } else {
            return BASE_URL_TEST;
        }
    }

    /**
     * The instance helpers and the static getAllRepeatsUrl build addresses the same way, so moving
     * a server needs only the base constants and renaming a service needs only its path constant.
     */
    private String getUrlForService(String serviceName) {
        return getBaseUrl() + serviceName;
    }

    /**
     * Mutates the caller's JSONObject by adding three version fields, overwriting any existing
     * keys with those names, then sends its string form and returns whatever body postSync yields.
     * Exceptions from JSON building or the client propagate unchanged, which is why every public
     * request method declares throws Exception.
     */
    private String post(Context ctx, String address, JSONObject json) throws Exception {
        json.put("system_version", "android");
        json.put("app_version", App.getInstance().getVersionName());
        json.put("branding_version", App.getInstance().getBrandingVersion());

        return syncHttpClient.postSync(ctx, address, json.toString());
    }

    /**
     * Static so the orders URL can be built without an instance.
     */
    public static String getAllRepeatsUrl() {
        return getBaseUrl() + GET_ALL_REPEATS;
    }

    /**
     * Address of the drug file endpoint, separate from getDrugsDbUrl, which is the endpoint
     * getDrugsDB posts to.
     */
    public String getDrugsDbFileAddress() {
        return getUrlForService(GET_DRUGS_FILE);
    }

    public String getDrugsDbUrl() {
        return getUrlForService(GET_DRUGS_DB);
    }

    /**
     * Turns a parsed reply's status into side effects and exceptions, returning the same response
     * object when the status is accepted. Accepted outcomes are WEB_SERVICE_RESPONSE_OK and
     * CHANGED_PHARMACY, plus USER_IS_DISABLED or NEED_OF_APPROVAL_WHERE_REJECTED while no
     * nomination is granted; every other status throws.
     */
    public BaseJsonResponse validateRxResponse(final Context ctx, final BaseJsonResponse response)
            throws RxWebServiceException {
        final int status = response.getStatus();
        final String message = response.getMessage();

        // The removed-pharmacy flag is written before the switch, so it is saved for every status,
        // including ones that then throw; any status other than PHARMACY_IS_REMOVED resets it to
        // 0.
        if (status == RxErrors.PHARMACY_IS_REMOVED) {
            PreferencesUtils.savePharmacyRemoved(ctx, 1);
        } else {
            PreferencesUtils.savePharmacyRemoved(ctx, 0);
        }

        switch (status) {
            case SyncHttpRequester.WEB_SERVICE_RESPONSE_OK:
            case RxErrors.CHANGED_PHARMACY:
                break;
            case RxErrors.INCORRECT_PIN:
                throw new InvalidPinException(message);
            case RxErrors.ALREADY_REGISTERED:
                throw new ExistingUserException(message);
            case RxErrors.CODE_FOR_PIN_RESET:
                throw new CodeForPinResetAlreadySentException(message);
            // A disabled user is only an error once a nomination has been granted; before that the
            // case breaks and the response is returned. For a granted user the "DISABLED" status
            // and server message are saved before throwing, so they are already stored when the
            // caller catches the exception.
            case RxErrors.USER_IS_DISABLED:
                if (PreferencesUtils.isNominationGranted(ctx)) {
                    PreferencesUtils.saveUserStatus(ctx, "DISABLED");
                    PreferencesUtils.saveUserNominationDisabledMessage(ctx, message);
                    throw new UserDisabledException(message);
                }
                break;
            // Same gating as the case above, but nothing is saved to preferences before the
            // generic exception is thrown.
            case RxErrors.NEED_OF_APPROVAL_WHERE_REJECTED:
                if (PreferencesUtils.isNominationGranted(ctx)) {
                    throw new RxWebServiceException(message);
                }
                break;
            // Unlike the two cases above, this status throws whether or not a nomination is
            // granted; only the granted path records the disabled state and message, the other
            // throws the generic exception.
            case RxErrors.NO_ACTIVE_NOMINATION:
                if (PreferencesUtils.isNominationGranted(ctx)) {
                    PreferencesUtils.saveUserStatus(ctx, "DISABLED");
                    PreferencesUtils.saveUserNominationDisabledMessage(ctx, message);
                    throw new UserDisabledException(message);
                } else {
                    throw new RxWebServiceException(message);
                }
            case RxErrors.VERIFICATION_CODE_ALREADY_SENT:
                // Built without the server message, so a caller cannot read the reply text from
                // this exception.
                throw new VerificationCodeAlreadySentException();
            case RxErrors.TERMS_AND_CONDITIONS_CHANGED:
                throw new TermsAndConditionsException(message);
            default:
                // Any status without its own case ends here with the generic exception carrying
                // the server message.
                throw new RxWebServiceException(message);
        }

        return response;
    }

    /**
     * Posts the stored email and PIN to the all-orders endpoint and parses the body into
     * ResponseOrders without checking its status.
     */
    public ResponseOrders getAllRepeatsStatus(final Context ctx) throws Exception {
        JSONObject json = new JSONObject();

        json.put("mail", PreferencesUtils.getEmail(ctx));
        json.put("pin", PreferencesUtils.getPin(ctx));

        final String urlAddress = getUrlForService(GET_ALL_REPEATS);
        final String response = post(ctx, urlAddress, json);

        return GsonParser.parse(response, ResponseOrders.class);
    }

    /**
     * Sends only the stored drug database hash, plus the fields post adds, and parses the reply
     * into ResponseDrugsDB; what the reply contains for a given hash is decided by the server.
     */
    public ResponseDrugsDB getDrugsDB(Context ctx) throws Exception {
        JSONObject json = new JSONObject();
        json.put("data_hash", PreferencesUtils.getDrugDatabaseHash(ctx));
        String address = getDrugsDbUrl();
        final String response = post(ctx, address, json);

        return GsonParser.parse(response, ResponseDrugsDB.class);
    }

    /**
     * Serialises each Repeat, in list order, into one entry of the prescriptions array; an empty
     * list sends an empty array alongside the stored credentials, pharmacy id and drug database
     * hash.
     */
    public ResponseOrders sendRepeatOrder(final Context ctx, final ArrayList<Repeat> repeatsList)
            throws Exception {
        JSONObject json = new JSONObject();

        // Transform the ArrayList into a JSONArray of JSONObjects
        final JSONArray arrayRepeats = new JSONArray();
        for (final Repeat repeat : repeatsList) {
            final JSONObject jsonRepeat = new JSONObject();
            jsonRepeat.put("drugname", repeat.getDrugName());
            jsonRepeat.put("reason", repeat.getReason());
            jsonRepeat.put("quantity", repeat.getQuantity());

            // With a Drug attached its eight fields are used, and org.json's put removes a key
            // whose value is null, so absent drug fields are omitted rather than sent as null.
            // Without a Drug, the Repeat's own values are copied one by one and skipped when null;
            // that branch has no form field, so "form" is only sent from an attached Drug.
            Drug drug = repeat.getDrug();
            if (drug != null) {
                jsonRepeat.put("amp", drug.getAmp());
                jsonRepeat.put("ampp", drug.getAmpp());
                jsonRepeat.put("vmp", drug.getVmp());
                jsonRepeat.put("vmpp", drug.getVmpp());
                jsonRepeat.put("code", drug.getCode());
                jsonRepeat.put("size", drug.getSize());
                jsonRepeat.put("form", drug.getForm());
                jsonRepeat.put("strength", drug.getStrength());
            } else {
                if (repeat.getAmp() != null)
                    jsonRepeat.put("amp", repeat.getAmp());
                if (repeat.getAmpp() != null)
                    jsonRepeat.put("ampp", repeat.getAmpp());
                if (repeat.getVmp() != null)
                    jsonRepeat.put("vmp", repeat.getVmp());
                if (repeat.getVmpp() != null)
                    jsonRepeat.put("vmpp", repeat.getVmpp());
                if (repeat.getCode() != null)
                    jsonRepeat.put("code", repeat.getCode());
                if (repeat.getSize() != null)
                    jsonRepeat.put("size", repeat.getSize());
                if (repeat.getStrength() != null)
                    jsonRepeat.put("strength", repeat.getStrength());
            }

            arrayRepeats.put(jsonRepeat);
        }

        json.put("prescriptions", arrayRepeats);
        json.put("mail", PreferencesUtils.getEmail(ctx));
        json.put("pin", PreferencesUtils.getPin(ctx));
        json.put("pharmacyid", PreferencesUtils.getPharmacyId(ctx));
        // The hash sent with the order is the same stored value that getDrugsDB sends, read from
        // preferences at call time.
        json.put("drugs_hash", PreferencesUtils.getDrugDatabaseHash(ctx));

        final String urlAddress = getUrlForService(SEND_REPEAT_ORDER);
        final String response = post(ctx, urlAddress, json);

        return GsonParser.parse(response, ResponseOrders.class);
    }

    /**
     * Starts from the Gson form of the Nomination and then overwrites or adds the fields listed
     * below, so any Nomination property not overridden is still sent under its Gson name. Names go
     * out twice under different keys, firstname with forename and lastname with surname, carrying
     * the same values.
     */
    public ResponseUserDetails sendNomination(final Context ctx, final Nomination nomination)
            throws Exception {
        // Transform the java object into a JSONObject
        final String jsonString = GsonParser.toJson(nomination);
        final JSONObject json = new JSONObject(jsonString);
        // Override attributes
        json.put("pushid", PreferencesUtils.getGCMRegistrationId(ctx));
        json.put("os", RxConstants.ANDROID);
        json.put("pharmacyid", PreferencesUtils.getPharmacyId(ctx));
        json.put("fullname", nomination.getFullName());
        json.put("firstname", nomination.getFirstName());
        json.put("lastname", nomination.getLastName());
        json.put("forename", nomination.getFirstName());
        json.put("surname", nomination.getLastName());
        json.put("title", nomination.getTitle());
        json.remove("birthdate");
        // The birth date is read as milliseconds since the epoch and sent as day/month/year text;
        // a date of 5 March 1990, for example, becomes "05/03/1990".
        json.put("birthdate", Utils.getFormattedDate("dd/MM/yyyy", new Date(nomination.getBirthDate())));
        // The push registration id and device id come from this device rather than from the
        // Nomination, and middlenames is sent empty whatever the Nomination holds.
        json.put("deviceid", Utils.getUniqueDeviceId(ctx));
        json.put("middlenames", "");

        final String address = getUrlForService(SEND_NOMINATION);
        final String response = post(ctx, address, json);

        return GsonParser.parse(response, ResponseUserDetails.class);
    }

    /**
     * Reuses the Nomination's Gson form as sendNomination does, but drops verifyby and replaces
     * any PIN in it with the PIN stored in preferences, so a PIN set on the Nomination is never
     * what is sent. No push id, device id or pharmacy id is added beyond what the Gson form
     * already carries.
     */
    public ResponseUserDetails sendUserDetails(final Context ctx, final Nomination nomination)
            throws Exception {
        // Transform the java object into a JSONObject
        final String jsonString = GsonParser.toJson(nomination);
        final JSONObject json = new JSONObject(jsonString);
        // Override attributes
        json.remove("verifyby");
        json.remove("pin");
        json.put("pin", PreferencesUtils.getPin(ctx));
        json.put("fullname", nomination.getFullName());
        json.put("firstname", nomination.getFirstName());
        json.put("lastname", nomination.getLastName());
        json.put("forename", nomination.getFirstName());
        json.put("surname", nomination.getLastName());
        json.put("title", nomination.getTitle());
        json.remove("birthdate");
        json.put("birthdate", Utils.getFormattedDate("dd/MM/yyyy", new Date(nomination.getBirthDate())));

        final String address = getUrlForService(SEND_USER_DETAILS);
        final String response = post(ctx, address, json);

        return GsonParser.parse(response, ResponseUserDetails.class);
    }

    /**
     * Fills a RequestPharmacyInformations with the stored advert and branding hashes and device
     * details, then converts it through Gson into a JSONObject because post needs a JSONObject to
     * add the version fields. The pharmacy id comes from the argument, so the request does not
     * depend on a stored pharmacy id.
     */
    public ResponsePharmacyInformations getPharmacyInformations(final Context ctx,
            final String pharmacyId)
            throws Exception {
        RequestPharmacyInformations requestPharmacyInformations = new RequestPharmacyInformations();
        requestPharmacyInformations.setAdvertHash(PreferencesUtils.getAdvertsHash(ctx));
        requestPharmacyInformations.setBrandingHash(PreferencesUtils.getBrandingHash(ctx));
        requestPharmacyInformations.setDeviceid(Utils.getUniqueDeviceId(ctx));
        requestPharmacyInformations.setModel(Utils.getDeviceModel());
        requestPharmacyInformations.setPharmacyId(pharmacyId);
        requestPharmacyInformations.setOs(Utils.getDeviceOS());

        final String jsonString = GsonParser.toJson(requestPharmacyInformations);
        final JSONObject jsonObject = new JSONObject(jsonString);

        final String urlAddress = getUrlForService(GET_PHARMACY_INFORMATIONS);
        final String response = post(ctx, urlAddress, jsonObject);

        return GsonParser.parse(response, ResponsePharmacyInformations.class);
    }

    /**
     * Sends the registration id supplied by the caller with the stored credentials and device id;
     * preferences are not updated here, so storing the new id is left to the caller.
     */
    public ResponseNotification updateGcmRegistrationId(final Context ctx,
            final String newRegistrationId) throws Exception {
        JSONObject json = new JSONObject();
        json.put("mail", PreferencesUtils.getEmail(ctx));
        json.put("pin", PreferencesUtils.getPin(ctx));
        json.put("pushid", newRegistrationId);
        json.put("deviceid", Utils.getUniqueDeviceId(ctx));

        final String urlAddress = getUrlForService(UPDATE_GCM_REGISTRATION_ID);
        final String response = post(ctx, urlAddress, json);

        return GsonParser.parse(response, ResponseNotification.class);
    }

    /**
     * The order id goes out as a JSON number and the status as the caller's string, unchecked
     * here, together with the stored credentials and device id.
     */
    public ResponseOrderStatus setOrderStatus(final Context ctx, final long orderId,
            final String status) throws Exception {
        JSONObject json = new JSONObject();
        json.put("mail", PreferencesUtils.getEmail(ctx));
        json.put("pin", PreferencesUtils.getPin(ctx));
        json.put("deviceid", Utils.getUniqueDeviceId(ctx));
        json.put("orderid", orderId);
        json.put("status", status);

        final String urlAddress = getUrlForService(SET_ORDER_STATUS);
        final String response = post(ctx, urlAddress, json);

        return GsonParser.parse(response, ResponseOrderStatus.class);
    }

    /**
     * Unlike most requests, the email, PIN and pharmacy id come from the argument rather than
     * preferences, so the lookup uses whatever credentials are passed, stored or not.
     */
    public ResponseUserDetails getUserDetails(final Context ctx, final Credentials credentials)
            throws Exception {
        JSONObject json = new JSONObject();
        json.put("mail", credentials.getMail());
        json.put("pin", credentials.getPin());
        json.put("pharmacyid", credentials.getPharmacyId());

        final String urlAddress = getUrlForService(GET_USER_DETAILS);
        final String response = post(ctx, urlAddress, json);

        return GsonParser.parse(response, ResponseUserDetails.class);
    }

    /**
     * Posts the code entered by the user with the stored credentials and pharmacy id to the
     * phone-confirmation endpoint; the reply is parsed only as the base status and message.
     */
    public BaseJsonResponse sendAuthorisationCode(final Context ctx, final String authorisationCode)
            throws Exception {
        JSONObject json = new JSONObject();
        json.put("mail", PreferencesUtils.getEmail(ctx));
        json.put("pin", PreferencesUtils.getPin(ctx));
        json.put("pharmacyid", PreferencesUtils.getPharmacyId(ctx));
        json.put("code", authorisationCode);

        final String urlAddress = getUrlForService(SEND_AUTHORISATION_CODE);
        final String response = post(ctx, urlAddress, json);

        return GsonParser.parse(response, BaseJsonResponse.class);
    }

    /**
     * Same body as sendAuthorisationCode without the code, posted to the endpoint that resends
     * confirmation codes.
     */
    public BaseJsonResponse resendAuthorisationCodes(final Context ctx) throws Exception {
        JSONObject json = new JSONObject();
        json.put("mail", PreferencesUtils.getEmail(ctx));
        json.put("pin", PreferencesUtils.getPin(ctx));
        json.put("pharmacyid", PreferencesUtils.getPharmacyId(ctx));

        final String urlAddress = getUrlForService(RESEND_CONFIRMATION_CODES);
        final String response = post(ctx, urlAddress, json);

        return GsonParser.parse(response, BaseJsonResponse.class);
    }

    /**
     * Only the email passed in is sent; no PIN or pharmacy id is included.
     */
    public BaseJsonResponse resetPinCode(final Context ctx, final String email) throws Exception {
        JSONObject json = new JSONObject();
        json.put("mail", email);

        final String urlAddress = getUrlForService(SEND_RESET_PIN_CODE);
        final String response = post(ctx, urlAddress, json);

        return GsonParser.parse(response, BaseJsonResponse.class);
    }

    /**
     * Email and PIN come from the arguments. Each id is converted to a string, so [12, 7] is sent
     * as ["12","7"]; a null element becomes the text "null" because String.valueOf receives a Long
     * object, and an empty list sends an empty array.
     */
    public ResponseOrders removeOrders(final Context ctx, final String email, final String pin,
            final ArrayList<Long> ordersIds) throws Exception {
        JSONObject json = new JSONObject();
        json.put("mail", email);
        json.put("pin", pin);

        final JSONArray arrayOrderIds = new JSONArray();
        for (final Long orderId : ordersIds) {
            final String jsonOrderId = String.valueOf(orderId);
            arrayOrderIds.put(jsonOrderId);
        }

        json.put("orderid", arrayOrderIds);

        final String urlAddress = getUrlForService(REMOVE_ORDER);
        final String response = post(ctx, urlAddress, json);

        return GsonParser.parse(response, ResponseOrders.class);
    }

    /**
     * The new PIN is sent under "pin" beside the code from the reset step and the email passed in;
     * preferences are not updated here.
     */
    public BaseJsonResponse resetPin(final Context ctx, final String email, final String authCode,
            final String newPin) throws Exception {
        JSONObject json = new JSONObject();
        json.put("mail", email);
        json.put("code", authCode);
        json.put("pin", newPin);

        final String urlAddress = getUrlForService(RESET_PIN);
        final String response = post(ctx, urlAddress, json);

        return GsonParser.parse(response, BaseJsonResponse.class);
    }

    /**
     * Sends the stored PIN as "pin" and the replacement as "newpin"; preferences are not updated
     * here, so later requests keep sending the old PIN until the caller stores newPin.
     */
    public BaseJsonResponse changePin(final Context ctx, final String newPin) throws Exception {
        JSONObject json = new JSONObject();
        json.put("mail", PreferencesUtils.getEmail(ctx));
        json.put("pin", PreferencesUtils.getPin(ctx));
        json.put("newpin", newPin);

        final String urlAddress = getUrlForService(CHANGE_PIN);
        final String response = post(ctx, urlAddress, json);

        return GsonParser.parse(response, BaseJsonResponse.class);
    }

    /**
     * Same body as resendAuthorisationCodes, posted to the terms-acceptance endpoint; the reply is
     * parsed but its status is not checked.
     */
    public BaseJsonResponse acceptTerms(final Context ctx) throws Exception {
        JSONObject json = new JSONObject();
        json.put("mail", PreferencesUtils.getEmail(ctx));
        json.put("pin", PreferencesUtils.getPin(ctx));
        json.put("pharmacyid", PreferencesUtils.getPharmacyId(ctx));

        final String urlAddress = getUrlForService(ACCEPT_TERMS);
        final String response = post(ctx, urlAddress, json);

        return GsonParser.parse(response, BaseJsonResponse.class);
    }
}
