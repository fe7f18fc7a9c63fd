/*
 * Collects app-wide constants: numeric limits, timeouts in milliseconds, MIME types, digest
 * algorithm names and intent and preference keys. Nested groups hold status values, analytics
 * labels, screen names, date patterns and push message keys. The two URL getters prefer a value
 * supplied by the App instance and fall back to a built-in address when that value is null or
 * empty. The nested holders only group strings, and their constants are read statically whether
 * the holder is a static or an inner class.
 */
package com.jalleno.lib.android.utils;

import android.text.TextUtils;

import com.jalleno.lib.android.app.App;
import com.jalleno.lib.android.models.general.DayOfWeek;

import java.util.Locale;

public class RxConstants {

	/**
	 * Gender codes: 0 for woman, 1 for man.
	 */
	public static final int WOMAN = 0;
	public static final int MAN = 1;
	/**
	 * Named small numbers, used in place of bare literals.
	 */
	public static final int ONE = 1;
	public static final int TWO = 2;
	public static final int TEN = 10;
	public static final int ONE_HUNDRED = 100;
	public static final int MINUS_ONE = -1;	
	public static final int ZERO = 0;
	public static final int PAGER_OFFERS_ITEMS_COUNT = 5;
	public static final int SERVICES_DEFAULT_DISTANCE_IN_MILES = 3;
	public static final int ACTION_BAR_HEIGHT = 48;
	public static final int PICK_SURGERY_REQUEST = 123;
	
	/**
	 * Two newlines. sendPillsNotification ends each stored reminder entry with it, which leaves a
	 * blank line between entries.
	 */
	public static final String REMINDERS_SEPARATOR = "\n\n";
	/**
	 * ANDROID and LOCALE are not final, so any code can reassign them at runtime.
	 */
	public static String ANDROID = "Android";
	public static Locale LOCALE = Locale.US;
	/**
	 * Anchored pattern for a full postcode in upper case: an outward code, an optional single
	 * space, then a digit and two letters from a restricted set. Lower-case input does not match
	 * unless it is converted first.
	 */
	public static final String UK_POSTCODE_REGEX = "^((([A-PR-UWYZ][0-9][0-9]?)|(([A-PR-UWYZ][A-HK-Y][0-9][0-9]?)|(([A-PR-UWYZ][0-9][A-HJKSTUW])|([A-PR-UWYZ][A-HK-Y][0-9][ABEHMNPRV-Y])))) ?[0-9][ABD-HJLNP-UW-Z]{2})$";

	/**
	 * Factor from miles to kilometres. For example, the default three-mile service distance is
	 * about 4.83 km.
	 */
	public static final float MILE_TO_KM = 1.609344f;

	/**
	 * The 26 lower-case Latin letters, in order.
	 */
	public static final String[] ENGLISH_ALPHABET = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
	public static final int MIN_SURGERY_LENGTH_TO_QUERY = 3;
	public static final int MIN_DRUG_LENGTH_TO_QUERY = 3;
	public static final int MAX_TOTAL_CONNECTIONS = 100;
	public static final int MAX_NHS_REQUESTS = 50;
	public static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 20;
	/**
	 * Timeouts in milliseconds: 20 s for the default read and for connect, 30 s for the extended
	 * read.
	 */
	public static final int DEFAULT_HTTP_READ_TIMEOUT = 20000;
	public static final int EXTENDED_HTTP_READ_TIMEOUT = 30000;
	public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 20000;

	public static final String GPS_RESULT_CODE_KEY = "gps_result_code";

	public static final String APPLICATION_JSON = "application/json";
	public static final String APPLICATION_XML = "application/xml";
	public static final String APPLICATION_SQLITE = "application/x-sqlite3";
	/**
	 * Names that java.security.MessageDigest.getInstance accepts.
	 */
	public static final String MD5_ALGORITHM = "MD5";
	public static final String SHA256_ALGORITHM = "SHA-256";
	public static final String ENCODING_UTF8 = "utf-8";

	public static final String SELECTED_SURGERY_DATA_INTENT = "SELECTED_SURGERY_DATA_INTENT";
	
	public static final String MAIL = "mail";
	public static final String SMS = "sms";
	public static final String NEW_USER = "new";
	public static final String OLD_USER = "old";
	public static final String SELECTED_COUNTRY_CODE_KEY = "selected_country_code";
	public static final String NORTH_IRELAND = "North Ireland";
	private static final String TERMS_CONDITIONS_LINK = "http://www.legal-docs.example/content/customer-licence/";
	private static final String SUPPORT_LINK = "http://www.support-portal.example";


	/**
	 * Returns the server-supplied terms URL when it is set. TextUtils.isEmpty treats null and
	 * empty alike, so either case falls back to the built-in address.
	 */
	public static String getTermsAndConditionUrl() {
		String serverUrl = App.getInstance().getTermsUrl();
		return TextUtils.isEmpty(serverUrl) ? TERMS_CONDITIONS_LINK : serverUrl;
	}

	/**
	 * Uses the same fallback rule as getTermsAndConditionUrl, for the support address.
	 */
	public static String getSupportUrl() {
		String serverUrl = App.getInstance().getSupportUrl();
		return TextUtils.isEmpty(serverUrl) ? SUPPORT_LINK : serverUrl;
	}

	public static final String HTTPS = "https://";
    public static final String ENTER_SURGERY_DETAILS_INTENT = "ENTER_SURGERY_DETAILS_INTENT";

    public static class NHS_URL {

		public static final String NHS_SCOTLAND = "https://www.nhsinform.scot/scotlands-service-directory";
		public static final String NHS_WALES = "http://www.wales.nhs.uk/ourservices/directory";
		public static final String NHS_NORTHERN_IRELAND = "http://servicefinder.hscni.net/";
	}

	/**
	 * Names that match the default Android debug and release build types.
	 */
	public class BuildType {

		public static final String DEBUG = "debug";

		public static final String RELEASE = "release";
	}

	/**
	 * SimpleDateFormat patterns: abbreviated weekday with two-digit day, abbreviated month and
	 * year; day/month/year separated by slashes; full weekday with full month name. The month and
	 * weekday names depend on the formatter's locale.
	 */
	public class DateConstants {

		public static final String DATE_FORMAT_E_DD_MMM_YYYY = "E, dd MMM yyyy";
		public static final String DATE_FORMAT_DD_MM_YYYY = "dd/MM/yyyy";
		public static final String DATE_FORMAT_EEE_DD_MMMM_YYYY = "EEEE, dd MMMM yyyy";

	}

	/**
	 * Account state values, in upper case.
	 */
	public static class UserStatus {

		public static final String APPROVED = "APPROVED";

		public static final String CONFIRMED = "CONFIRMED";

		public static final String REGISTERED = "REGISTERED";

		public static final String REJECTED = "REJECTED";

		public static final String REMOVED = "REMOVED";
		
		public static final String DISABLED = "DISABLED";
		
		public static final String RESTORED = "RESTORED";

	}
	
	/**
	 * Order state values, in lower case unlike UserStatus.
	 */
	public class OrderStatusConstants {
		
		public static final String ACKNOWLEDGED = "acknowledged";
		public static final String ARCHIVE = "archive";
		public static final String CANCELLED = "cancelled";
		public static final String COLLECTED = "collected";
		public static final String DELIVERED = "delivered";
		public static final String SUBMITTED = "submitted";

	}

	/**
	 * Category, action and label strings for analytics events. Many actions share the private
	 * CLICK value. PILL_REMINDER_CATEGORY with PILL_REMINDER_ACTION is what setReminder sends when
	 * the user turns a reminder on.
	 */
	public class GoogleAnalyticsCustomEvents {

		public static final String PILL_REMINDER_CATEGORY = "Pill Reminder";
		public static final String PILL_REMINDER_ACTION = "set";
		private static final String SET = "set";

		public static final String REPEAT_REQUEST_CATEGORY = "Repeat Request";
		private static final String CLICK = "click";
		public static final String REPEAT_REQUEST_ACTION = CLICK;
		public static final String REPEAT_REQUEST_LABEL = "Repeat Request Sent";

		public static final String LOCAL_HEALTH_SERVICES_CATEGORY = "Local Health Services";
		public static final String LOCAL_HEALTH_SERVICES_ACTION = CLICK;
		public static final String LOCAL_HEALTH_SERVICES_OPENED_SCREEN_LABEL = "Opened Local Health Services screen";

		public static final String PATIENT_CO_UK_CATEGORY = "Patient.co.uk";
		public static final String PATIENT_CO_UK_SEARCH_ACTION = "search";
		public static final String PATIENT_CO_UK_CLICK_ACTION = CLICK;

		public static final String FACEBOOK_CATEGORY = "Facebook";
		public static final String FACEBOOK_ACTION = CLICK;

		public static final String TWITTER_CATEGORY = "Twitter";
		public static final String TWITTER_ACTION = CLICK;

		public static final String PROMOTIONS_CATEGORY = "Promotions";
		public static final String PROMOTIONS_ACTION = CLICK;

		private static final String SEARCH = "search";
		public static final String NHS_CHOICES_CATEGORY = "NHS Choices";
		public static final String NHS_CHOICES_ACTION = SEARCH;
	}

	/**
	 * Fully qualified class names held as strings.
	 */
	public static class OverridenPharmacy {
		public static final String ENTER_PHARMACY_ID = "com.jalleno.android.overriden.FragmentEnterPharmacyId";
		public static final String DRUGS_PROVIDER = "com.jalleno.android.overriden.DrugSuggestionsProvider";
		public static final String SPLASH = "com.jalleno.android.overriden.FragmentSplash";
	}

	/**
	 * Screen name strings grouped for analytics reporting.
	 */
	public class GoogleAnalyticsScreenNames {

		public static final String NEW_REPEAT = "New repeat";
		
		public static final String ORDER_HISTORY = "Order history";
		
		public static final String SETTINGS = "Settings";
		
		public static final String HOME = "Home";
		
		public static final String WAITING_FOR_CONFIRMATION = "Waiting for confirmation email/sms";
		
		public static final String WAITING_FOR_APPROVAL = "Waiting for approval";
		
		public static final String USER_DISABLED = "User disabled";
		
		public static final String CHANGE_PIN = "Change PIN";
		
		public static final String RESET_PIN = "Reset PIN";
		
		public static final String UNLOCK_SCREEN = "Unlock";
		
		public static final String REMINDERS_LIST = "Reminders list";
		
		public static final String REMINDER_ADD_ITEM = "Reminder - add item";
		
		public static final String REMINDER_DETAILS = "Reminder details";
		
		public static final String REMINDER_DETAILS_ADD_ITEM = "Deminder details Add Item";
		
		public static final String FILTERED_LEAFLETS = "Filtered leaflets";
		
		public static final String CONDITION_LEAFLETS = "Condition leaflets";
		
		public static final String USER_REMOVED = "User removed";
		
		public static final String SPLASH_SCREEN = "Splash screen";
		
		public static final String LOCAL_HEALTH_SERVICES_MAP = "Local health services - map";
		
		public static final String LOCAL_HEALTH_SERVICE_DETAILS = "Local health service - details";
		
		public static final String NEW_REPEAT_ADD_ITEM = "New repeat - add item";
		
		public static final String NEW_REPEAT_CONFIRMATION = "New repeat - confirmation";
		
		public static final String ORDER_DETAILS = "Order details";
		
		public static final String WEB = "Web";
		
		public static final String PHARMACY_DETAILS = "Pharmacy details";
		
		public static final String SURGERY_SELECT = "Select surgery";
		
		public static final String USER_DETAILS = "User details";
		
		public static final String LOCAL_HEALTH_SERVICES = "Local health services - main";
		public static final String LANDING_PAGE = "New user / login";
		

	}

	/**
	 * A Monday-first list of the seven days. Each number is the matching java.util.Calendar
	 * DAY_OF_WEEK value, where Sunday is 1 and Saturday is 7, so Sunday comes last here but has
	 * the lowest number.
	 */
	public static final DayOfWeek[] DAYS_OF_WEEK = {new DayOfWeek("Monday", 2), new DayOfWeek("Tuesday", 3), new DayOfWeek("Wednesday", 4), new DayOfWeek("Thursday", 5),
		new DayOfWeek("Friday", 6), new DayOfWeek("Saturday", 7), new DayOfWeek("Sunday", 1)};

	/**
	 * Keys and type values read from push message data.
	 */
	public static class GcmNotificationConstants {

		public static final String NOTIFICATION_TYPE = "type";
		public static final String NOTIFICATION_ID = "id";
		public static final String NOMINATION_ID = "nid";
		public static final String ORDER_ID = "oid";
		public static final String NOTIFICATION_TYPE_GENERIC = "generic";
		public static final String NOTIFICATION_TYPE_ORDER = "order";
		public static final String NOTIFICATION_NOMINATION_STATUS = "status";
		public static final String NOTIFICATION_MESSAGE = "text";
		
	}
	
	/**
	 * Tags used to look fragments up by tag.
	 */
	public static class FragmentTags {

		public static final String FRAGMENT_SPLASH = "fragmentSplash";
		
		public static final String FRAGMENT_ENTER_PHARMACY_ID = "fragmentEnterPharmacyId";

	}

}
