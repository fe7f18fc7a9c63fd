/*
 * Reads and writes the app's persisted state through SharedPreferences, keeping most keys in one
 * general file and the pill reminders in a second one. Primitive values map to single keys, while
 * model objects are stored as JSON strings built by GsonParser and parsed back on read; when a
 * parse throws, the getter logs at verbose level and returns null. Every write goes through
 * commit, so it runs synchronously and its boolean result reports whether it was saved.
 * clearPreferences empties both files by name.
 */
package com.jalleno.lib.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.models.general.Reminder;
import com.jalleno.lib.android.models.ws.Advert;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.models.ws.Credentials;
import com.jalleno.lib.android.models.ws.ResponseAdverts;
import com.jalleno.lib.android.models.ws.ResponseOrders;
import com.jalleno.lib.android.models.ws.ResponseReminder;
import com.jalleno.lib.android.models.ws.ResponseSurgeries;
import com.jalleno.lib.android.models.ws.ResponseUserDetails;
import com.jalleno.lib.android.models.ws.Surgery;
import com.jalleno.lib.android.ws.GsonParser;

import java.util.ArrayList;

public class PreferencesUtils {

	private static final String TAG = PreferencesUtils.class.getSimpleName();

	/**
	 * Default file; getSharedPreferences falls back to it whenever the name is null or empty.
	 */
	private static final String SHARED_PREFS = "SharedPrefsGeneral";
	/**
	 * Separate file that holds only the reminders list; clearPreferences clears it along with the
	 * general one.
	 */
	private static final String SHARED_PREFS_PILLS_REMINDER = "SharedPrefsPillsReminder";

	private static final String PIN = "pin";
	/**
	 * Holds a boolean flag, which setNominationGranted only ever sets to true.
	 */
	private static final String NOMINATION_ID = "nominationId";
	private static final String PHARMACY_ID = "pharmacyId";
	private static final String EMAIL = "email";
	private static final String INCORRECT_PIN_COUNTER = "incorrectPinCounter";
	private static final String GCM_REGISTRATION_ID = "gcmRegistrationId";
	private static final String GCM_APP_VERSION = "appVersion";
	private static final String NOTIFICATION_COUNT = "notificationCount";
	private static final String SURGERIES = "surgeries";
	private static final String ADVERTS = "adverts";
	private static final String BRANDING = "branding";
	private static final String DRUG_DATABASE_HASH = "drugDatabaseHash";
	private static final String BRANDING_HASH = "brandingHash";
	private static final String ADVERTS_HASH = "advertsHash";
	private static final String CACHED_REPEATS = "cachedRepeats";
	/**
	 * These three notification keys hold JSON fragments that the save methods below concatenate.
	 */
	private static final String PILLS_NOTIFICATIONS = "pillsNotifications";
	private static final String ORDER_STATUS_NOTIFICATIONS = "orderStatusNotifications";
	private static final String ORDER_MESSAGES_NOTIFICATIONS = "orderMessagesNotifications";
	private static final String NOMINATION_ID_SENT = "nominationIdSent";
	private static final String SERVICE_DISTANCE = "serviceDistance";
	private static final String USER_STATUS = "userStatus";
	private static final String PILLS_REMINDERS = "pillsReminders";
	private static final String USER_DETAILS_JSON = "userDetailsJson";
	private static final String USER_DISABLED_MSG = "userIsDisabledMsg";
	private static final String DOWNLOADED_NEWEST_DATABASE = "succesfullyDownloadedNewestDrugsDatabase";
	private static final String ENTER_PIN_SCREEN_ACTIVE = "enterPinScreenActive";
	private static final String NEW_USER = "newUser";
	private static final String DRUG_DATABASE_LOCATION = "drugDatabaseLocation";
	private static final String PIN_CHANGED_OUTSIDE = "isPinChangedOutside";
	private static final String PIN_SCREEN_FROM_SPLASH = "pinScreenFromSplash";
	private static final String SELECTED_SURGERY ="selectedSurgery";

	private static final String PHARMACY_REMOVED = "pharmacyRemoved";

	/**
	 * A null name and an empty name both open the general file, which is why helpers pass null to
	 * mean the default.
	 */
	private static SharedPreferences getSharedPreferences(Context context, String preferenceName) {
		return TextUtils.isEmpty(preferenceName) ? context.getSharedPreferences(SHARED_PREFS,
				Context.MODE_PRIVATE) : context.getSharedPreferences(preferenceName,
						Context.MODE_PRIVATE);
	}

	private static String getString(Context c, String key) {
		return getString(c, key, false, null);
	}

	private static String getString(Context c, String key, boolean returnBlank) {
		return getString(c, key, returnBlank, null);
	}

	private static String getString(Context c, String key, String sharedPrefs) {
		return getString(c, key, false, sharedPrefs);
	}

	/**
	 * returnBlank picks the default for a missing key: "" when true, null when false. The hash and
	 * notification getters use "" so callers can append or compare without a null check.
	 */
	private static String getString(Context c, String key, boolean returnBlank,
			String sharedPrefs) {
		SharedPreferences sp = getSharedPreferences(c, sharedPrefs);
		return returnBlank ? sp.getString(key, "") : sp.getString(key, null);
	}

	private static boolean putString(Context c, String key, String value) {
		return putString(c, key, value, null);
	}

	private static boolean putString(Context c, String key, String value, String sharedPrefs) {
		Editor editor = getSharedPreferences(c, sharedPrefs).edit();
		editor.putString(key, value);
		// commit blocks until the write finishes and returns false on failure; the public save
		// methods pass that result back.
		return editor.commit();
	}

	private static boolean putInt(Context c, String key, int value) {
		Editor editor = getSharedPreferences(c, null).edit();
		editor.putInt(key, value);
		return editor.commit();
	}

	/**
	 * A missing key reads as 0, the same as a stored 0, so code that must know whether a value was
	 * ever saved has to use hasKey, as isDistanceSet does.
	 */
	private static int getInt(Context c, String key) {
		SharedPreferences sp = getSharedPreferences(c, null);
		return sp.getInt(key, 0);
	}

	private static boolean putBoolean(Context c, String key, boolean value) {
		Editor editor = getSharedPreferences(c, null).edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	/**
	 * A missing key reads as false.
	 */
	private static boolean getBoolean(Context c, String key) {
		SharedPreferences sp = getSharedPreferences(c, null);
		return sp.getBoolean(key, false);
	}

	/**
	 * The two files are committed one after the other, so one can be cleared while the other
	 * fails; the result is true only if both succeed.
	 */
	public static boolean clearPreferences(Context c) {
		SharedPreferences sp = getSharedPreferences(c, SHARED_PREFS);
		final Editor editorGeneralPrefs = sp.edit();
		editorGeneralPrefs.clear();
		final boolean generalPrefsCleared = editorGeneralPrefs.commit();

		final SharedPreferences pillsReminderPrefs = getSharedPreferences(c,
				SHARED_PREFS_PILLS_REMINDER);
		final Editor editorPillsReminder = pillsReminderPrefs.edit();
		editorPillsReminder.clear();
		final boolean pillsReminderPrefsCleared = editorPillsReminder.commit();

		return generalPrefsCleared && pillsReminderPrefsCleared;

	}

	/**
	 * Looks only in the general file, not the reminder file.
	 */
	private static boolean hasKey(Context c, String key) {
		return getSharedPreferences(c, null).contains(key);
	}

	public static boolean isDistanceSet(Context c) {
		return hasKey(c, SERVICE_DISTANCE);
	}

	/**
	 * The pin is stored as given in the general file, next to the pharmacy id and email that
	 * getCredentials reads.
	 */
	public static boolean savePin(Context c, String pin) {
		return putString(c, PIN, pin);
	}

	public static String getPin(Context c) {
		return getString(c, PIN);
	}

	public static boolean savePharmacyId(Context c, String pharmacyId) {
		return putString(c, PHARMACY_ID, pharmacyId);
	}

	public static String getPharmacyId(Context c) {
		return getString(c, PHARMACY_ID);
	}

	public static boolean saveEmail(BaseFragmentActivity c, String email) {
		return putString(c, EMAIL, email);
	}

	public static String getEmail(Context c) {
		return getString(c, EMAIL);
	}

	/**
	 * The counter reads 0 when nothing has been saved.
	 */
	public static boolean saveAmountOfIncorrectPins(Context c, int incorrectPins) {
		return putInt(c, INCORRECT_PIN_COUNTER, incorrectPins);
	}

	public static int getAmountOfIncorrectPins(Context c) {
		return getInt(c, INCORRECT_PIN_COUNTER);
	}

	public static boolean setNominationGranted(Context c) {
		return putBoolean(c, NOMINATION_ID, true);
	}

	public static boolean isNominationGranted(Context c) {
		return getBoolean(c, NOMINATION_ID);
	}

	public static boolean setNominationIdSent(Context c, boolean isSent) {
		return putBoolean(c, NOMINATION_ID_SENT, isSent);
	}

	public static boolean isNominationIdSent(Context c) {
		return getBoolean(c, NOMINATION_ID_SENT);
	}

	/**
	 * Serialized to JSON with GsonParser; getBranding parses it back.
	 */
	public static boolean saveBranding(Context c, BrandingData brandingData) {
		return putString(c, BRANDING, GsonParser.toJson(brandingData));
	}

	public static BrandingData getBranding(Context c) {
		BrandingData branding = null;
		try {
			// A missing key passes null to GsonParser.parse; any exception it throws is logged and
			// leaves branding null.
			branding = GsonParser.parse(getString(c, BRANDING), BrandingData.class);
		} catch (Exception e) {
			LogUtils.v(TAG, "Couldn't get branding");
		}
		return branding;
	}

	/**
	 * Writes the registration id and the app version as two separate commits and returns only the
	 * second one's result.
	 */
	public static boolean saveGCMData(Context context, String registrationId, int appVersion) {
		putString(context, GCM_REGISTRATION_ID, registrationId);
		return putInt(context, GCM_APP_VERSION, appVersion);
	}

	public static String getGCMRegistrationId(Context c) {
		return getString(c, GCM_REGISTRATION_ID);
	}

	public static int getGCMRegisteredAppVersion(Context c) {
		return getInt(c, GCM_APP_VERSION);
	}

	public static boolean saveNotificationCount(Context c, int count) {
		return putInt(c, NOTIFICATION_COUNT, count);
	}

	public static int getNotificationCount(Context c) {
		return getInt(c, NOTIFICATION_COUNT);
	}

	public static boolean saveAdverts(Context c, ArrayList<Advert> adverts) {
		return putString(c, ADVERTS, GsonParser.toJson(adverts));
	}

	public static ResponseAdverts getAdverts(Context c) {
		ResponseAdverts adverts = null;
		try {
			adverts = GsonParser.parse(getString(c, ADVERTS), ResponseAdverts.class);
		} catch (Exception e) {
			LogUtils.v(TAG, "Couldn't parse adverts");
		}
		return adverts;
	}

	public static boolean saveSurgeries(Context c, ArrayList<Surgery> surgeries) {
		return putString(c, SURGERIES, GsonParser.toJson(surgeries));
	}

	public static ResponseSurgeries getSurgieres(Context c) {
		ResponseSurgeries surgeries = null;
		try {
			// Same parse-or-null pattern as getBranding, applied to the JSON that saveSurgeries
			// wrote.
			surgeries = GsonParser.parse(getString(c, SURGERIES), ResponseSurgeries.class);
		} catch (Exception e) {
			LogUtils.v(TAG, "Couldn't parse surgeries");
		}
		return surgeries;
	}

	public static boolean saveDrugDatabaseHash(Context c, String drugDatabaseHash) {
		return putString(c, DRUG_DATABASE_HASH, drugDatabaseHash);
	}

	public static String getDrugDatabaseHash(Context c) {
		// A missing hash reads as "", so comparing it with another hash needs no null check.
		return getString(c, DRUG_DATABASE_HASH, true);
	}

	public static boolean saveDrugDatabaseLocation(Context context, String drugDatabaseLocation) {
		return putString(context, DRUG_DATABASE_LOCATION, drugDatabaseLocation);
	}

	public static String getDrugDatabaseLocation(Context context) {
		return getString(context, DRUG_DATABASE_LOCATION);
	}

	public static boolean saveBrandingHash(Context c, String brandingHash) {
		return putString(c, BRANDING_HASH, brandingHash);
	}

	public static String getBrandingHash(Context c) {
		return getString(c, BRANDING_HASH, true);
	}

	public static boolean saveAdvertsHash(Context c, String advertsHash) {
		return putString(c, ADVERTS_HASH, advertsHash);
	}

	public static String getAdvertsHash(Context c) {
		return getString(c, ADVERTS_HASH, true);
	}

	public static boolean saveRepeats(Context c, String repeats) {
		return putString(c, CACHED_REPEATS, repeats);
	}

	public static ResponseOrders getCachedRepeats(Context c) {
		ResponseOrders cachedRepeats = null;
		try {
			cachedRepeats = GsonParser.parse(getString(c, CACHED_REPEATS), ResponseOrders.class,
					true);
		} catch (Exception e) {
			LogUtils.v(TAG, "Couldn't parse repeats");
		}
		return cachedRepeats;
	}

	public static boolean savePillsNotifications(Context c, String pillsNotificationJson) {
		// Appends rather than replaces: with "{a}" stored, saving "{b}" leaves "{a}{b}", with no
		// separator added; clearPillsNotifications resets it.
		return putString(c, PILLS_NOTIFICATIONS,
				new StringBuilder(getString(c, PILLS_NOTIFICATIONS, true))
						.append(pillsNotificationJson).toString());
	}

	public static String getPillsNotifications(Context c) {
		return getString(c, PILLS_NOTIFICATIONS, true);
	}

	public static boolean saveOrderNotifications(Context c, String orderNotificationJson) {
		// Appends to the stored order status string in the same way as savePillsNotifications.
		return putString(c, ORDER_STATUS_NOTIFICATIONS,
				new StringBuilder(getString(c, ORDER_STATUS_NOTIFICATIONS, true))
						.append(orderNotificationJson).toString());
	}

	public static String getOrderNotifications(Context c) {
		return getString(c, ORDER_STATUS_NOTIFICATIONS, true);
	}

	public static boolean saveOrderMessagesNotifications(Context c,
			String orderMessageNotificationJson) {
		// Appends to the stored messages string in the same way.
		return putString(c, ORDER_MESSAGES_NOTIFICATIONS,
				new StringBuilder(getString(c, ORDER_MESSAGES_NOTIFICATIONS, true))
						.append(orderMessageNotificationJson).toString());
	}

	public static String getOrderMessagesNotifications(Context c) {
		return getString(c, ORDER_MESSAGES_NOTIFICATIONS, true);
	}

	public static boolean clearPillsNotifications(Context c) {
		// Stores an empty string instead of removing the key, so the getter returns "" either way.
		return putString(c, PILLS_NOTIFICATIONS, "");
	}

	public static boolean clearOrderMessageNotifications(Context c) {
		return putString(c, ORDER_MESSAGES_NOTIFICATIONS, "");
	}

	public static boolean clearOrderNotifications(Context c) {
		return putString(c, ORDER_STATUS_NOTIFICATIONS, "");
	}

	public static boolean saveServiceDistance(Context c, int distance) {
		return putInt(c, SERVICE_DISTANCE, distance);
	}

	/**
	 * Returns 0 when no distance has been saved; isDistanceSet tells that apart from a saved 0.
	 */
	public static int getServiceDistance(Context c) {
		return getInt(c, SERVICE_DISTANCE);
	}

	public static boolean savePharmacyRemoved(Context c, int removed) {
		// Stored as an int, which reads back as 0 when missing.
		return putInt(c, PHARMACY_REMOVED, removed);

	}

	public static int getPharmacyRemoved(Context c) {
		return getInt(c, PHARMACY_REMOVED);
	}

	public static boolean saveUserStatus(Context c, String userStatus) {
		// The status is upper-cased with RxConstants.LOCALE before saving, and a null userStatus
		// throws before anything is written.
		return putString(c, USER_STATUS, userStatus.toUpperCase(RxConstants.LOCALE));
	}

	public static String getUserStatus(Context c) {
		String status = getString(c, USER_STATUS);
		// Maps a missing status to "" so the checks below never see null and simply return false.
		return status == null ? "" : status;
	}

	public static boolean isUserRegistered(Context c) {
		// equalsIgnoreCase keeps these checks independent of casing; for example, "approved" is
		// saved as "APPROVED", and isUserApproved returns true.
		return "REGISTERED".equalsIgnoreCase(getUserStatus(c));
	}

	public static boolean isUserConfirmed(Context c) {
		return "CONFIRMED".equalsIgnoreCase(getUserStatus(c));
	}

	public static boolean isUserApproved(Context c) {
		return "APPROVED".equalsIgnoreCase(getUserStatus(c));
	}

	public static boolean isUserRejected(Context c) {
		return "REJECTED".equalsIgnoreCase(getUserStatus(c));
	}

	public static boolean isUserDisabled(Context c) {
		return "DISABLED".equalsIgnoreCase(getUserStatus(c));
	}

	public static boolean isUserRemoved(Context c) {
		return "REMOVED".equalsIgnoreCase(getUserStatus(c));
	}

	public static boolean saveReminders(Context c, ArrayList<Reminder> reminders) {
		try {
			// Reminders go to the separate reminder file; an exception from serializing or writing
			// is logged and reported as false.
			return putString(c, PILLS_REMINDERS, GsonParser.toJson(reminders),
					SHARED_PREFS_PILLS_REMINDER);
		} catch (Exception e) {
			LogUtils.v(TAG, "Couldn't save reminders");
		}
		return false;
	}

	public static ResponseReminder getReminders(Context c) {
		ResponseReminder reminders = null;
		try {
			// Reads from the reminder file, which must be the same file saveReminders writes to.
			reminders = GsonParser.parse(
					getString(c, PILLS_REMINDERS, SHARED_PREFS_PILLS_REMINDER),
					ResponseReminder.class);
		} catch (Exception e) {
			LogUtils.v(TAG, "Couldn't get reminders");
		}
		return reminders;
	}

	public static Credentials getCredentials(Context c) {
		// Built from three independent reads; a pharmacy id, pin or email that was never saved
		// comes back null.
		Credentials credentials = new Credentials();
		credentials.setPharmacyId(getPharmacyId(c));
		credentials.setPin(getPin(c));
		credentials.setMail(getEmail(c));
		return credentials;
	}

	public static boolean saveUserDetails(Context c, ResponseUserDetails userDetails) {
		// Stored as one JSON string, replaced whole on each save.
		return putString(c, USER_DETAILS_JSON, GsonParser.toJson(userDetails));
	}

	public static ResponseUserDetails getUserDetails(Context c) {
		ResponseUserDetails userDetails = null;
		try {
			userDetails = GsonParser.parse(getString(c, USER_DETAILS_JSON),
					ResponseUserDetails.class);
		} catch (Exception e) {
			LogUtils.v(TAG, "Couldn't parse user details");
		}
		return userDetails;
	}

	public static void setNewUser(Context c, boolean isNewUser) {
		// The commit result is dropped here, so callers cannot learn whether the flag was written.
		putBoolean(c, NEW_USER, isNewUser);
	}

	public static boolean isNewUser(Context c) {
		return getBoolean(c, NEW_USER);
	}

	public static boolean saveUserNominationDisabledMessage(Context c, String msg) {
		return putString(c, USER_DISABLED_MSG, msg);
	}

	public static String getUserNominationDisabledMessage(Context c) {
		return getString(c, USER_DISABLED_MSG);
	}

	public static void setNewestDrugDatabaseDownloaded(Context c, boolean isDownloaded) {
		// Writes the flag that isNewestDrugDatabaseDownloaded reads; once written, only true lets
		// that check pass.
		putBoolean(c, DOWNLOADED_NEWEST_DATABASE, isDownloaded);
	}

	public static boolean isNewestDrugDatabaseDownloaded(Context c) {
		// hasKey is needed because getBoolean cannot tell a missing flag from a stored false.
		boolean hasKey = hasKey(c, DOWNLOADED_NEWEST_DATABASE);
		boolean downloaded = getBoolean(c, DOWNLOADED_NEWEST_DATABASE);
		boolean drugDatabaseLocationSaved = !TextUtils.isEmpty(getDrugDatabaseLocation(c));
		// True only when a database location is saved and the flag is either true or was never
		// written. For example, an absent flag with a location set gives true, a false flag gives
		// false, and an empty location gives false whatever the flag.
		return (!hasKey || downloaded) && drugDatabaseLocationSaved;
	}

	public static void setEnterPinScreenActive(Context c, boolean isActive) {
		// The flag is persisted in the general file, so it outlives the process until reset or
		// cleared.
		putBoolean(c, ENTER_PIN_SCREEN_ACTIVE, isActive);
	}

	public static boolean isEnterPinScreenActive(Context c) {
		return getBoolean(c, ENTER_PIN_SCREEN_ACTIVE);
	}

	public static void setPinChangedOutside(Context c, boolean isPinChangedOutside) {
		putBoolean(c, PIN_CHANGED_OUTSIDE, isPinChangedOutside);
	}

	public static boolean isPinChangedOutside(Context c) {
		return getBoolean(c, PIN_CHANGED_OUTSIDE);
	}

	public static void setPinScreenFromSplash(Context c, boolean isPinScreenFromSplash) {
		putBoolean(c, PIN_SCREEN_FROM_SPLASH, isPinScreenFromSplash);
	}

	public static boolean isPinScreenFromSplash(Context c) {
		return getBoolean(c, PIN_SCREEN_FROM_SPLASH);
	}

	public static boolean saveSelectedSurgery(Context c, Surgery selectedSurgery) {
		return putString(c, SELECTED_SURGERY, GsonParser.toJson(selectedSurgery));
	}

	public static Surgery getSelectedSurgery(Context c) {
		Surgery surgery = null;
		try {
			// Logs and returns null when parsing the stored JSON throws.
			surgery = GsonParser.parse(getString(c, SELECTED_SURGERY), Surgery.class);
		} catch (Exception e) {
			LogUtils.v(TAG, "Couldn't parse selected surgery");
		}
		return surgery;
	}
}
