/*
 * Names integer error codes as public constants so callers compare against names rather than bare
 * numbers; the 26 values are all distinct.
 */
package com.jalleno.lib.android.ws;

/**
 * The constants are not ordered by value; when adding one, check that its number is not already
 * taken, since two equal constants could not be told apart in a comparison.
 */
public class RxErrors {

    public static final int WRONG_NOMINATION_ID = 401;
    public static final int NO_SUCH_DRUG = 400;
    public static final int NO_ACTIVE_NOMINATION = 314;
    public static final int FIELD_IS_MISSING = 100;
    public static final int SERVER_COULDNT_UNDERSTAND_REQUEST = 90;
    /**
     * NO_SUCH_NOMINATION (300) and NO_NOMINATION_FOUND (316) are separate codes, so a check for
     * one does not catch the other.
     */
    public static final int NO_SUCH_NOMINATION = 300;
    public static final int INCORRECT_PIN = 301;
    public static final int ALREADY_REGISTERED = 302;
    public static final int NO_NOMINATION_FOUND = 316;
    public static final int VERIFICATION_CODE_ALREADY_SENT = 324;
    public static final int INCORRECT_RESET_CODE = 315;
    public static final int ERROR_DURING_REGISTRATION = 311;
    public static final int NO_SUCH_USER = 310;
    public static final int CHANGED_PHARMACY = 308;
    public static final int NO_SUCH_PHARMACY = 307;
    public static final int USER_IS_DISABLED = 319;
    public static final int INCORRECT_SMS_CODE = 312;
    public static final int CODE_FOR_PIN_RESET = 318;
    public static final int PHARMACY_IS_REMOVED = 106;
    public static final int PHARMACY_INACTIVE = 107;
    public static final int PHARMACY_NOT_PRESENT_IN_DATABASE = 105;
    public static final int COULDNT_CANCEL_ORDER = 110;
    public static final int PHARMACY_HAS_BEEN_DISABLED = 405;
    public static final int NEED_OF_APPROVAL_WHERE_REJECTED = 321;
    public static final int NEED_OF_CHANGING_DATA_BEFORE_SENDING = 322;
    public static final int TERMS_AND_CONDITIONS_CHANGED = 330;
}
