/*
 * Gathers static helpers for an Android app: launching intents for maps, the app store, location
 * settings, a web view and the dialler, each checked for a handling activity with a toast as
 * fallback; hashing, validation, file, cursor and date/time helpers; and the flows that fetch
 * pharmacy information and the drugs database through async tasks. The pharmacy-information
 * callback stores branding, adverts and surgeries in preferences, posts events on the shared event
 * bus, and starts a database download when the stored drugs hash differs from the server's. The
 * database download follows redirects by hand, writes into the app files directory, hashes the
 * file with MD5, Base64-decodes it into a randomly named file and records that path in
 * preferences. Shared mutable state is the last toast, the cached event bus and one date formatter
 * whose pattern each formatting call replaces.
 */
package com.jalleno.lib.android.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.activities.Home;
import com.jalleno.lib.android.activities.SelectConditionLeaflet.LeafletCategory;
import com.jalleno.lib.android.activities.WebViewActivity;
import com.jalleno.lib.android.activities.YourDetails;
import com.jalleno.lib.android.app.App;
import com.jalleno.lib.android.database.DrugsDbOpenHelper;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId;
import com.jalleno.lib.android.models.events.AdvertsFetchedEvent;
import com.jalleno.lib.android.models.events.BrandingFetchedEvent;
import com.jalleno.lib.android.models.exceptions.TermsAndConditionsException;
import com.jalleno.lib.android.models.general.Category;
import com.jalleno.lib.android.models.general.Drug;
import com.jalleno.lib.android.models.ws.Advert;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.models.ws.Credentials;
import com.jalleno.lib.android.models.ws.Repeat;
import com.jalleno.lib.android.models.ws.ResponseDrugsDB;
import com.jalleno.lib.android.models.ws.ResponsePharmacyInformations;
import com.jalleno.lib.android.tasks.BaseAsyncTask.AsyncTaskListener;
import com.jalleno.lib.android.tasks.BaseAsyncTask.DownloadProgressListener;
import com.jalleno.lib.android.tasks.GetDatabaseTask;
import com.jalleno.lib.android.tasks.GetDrugsDBTask;
import com.jalleno.lib.android.tasks.GetPharmacyInformationsTask;
import com.jalleno.lib.android.tasks.SendRepeatOrderTask;
import com.jalleno.lib.android.ws.MyUrlConnectionSSLSocketFactory;
import com.jalleno.lib.android.ws.SyncHttpRequester;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class Utils {

	/**
	 * Bundle key under which the number to dial travels with the OPEN_TELEPHONE confirmation
	 * dialog.
	 */
	public static final String TELEPHONE = "telephone";
	public static final String WEB_SITE_URL = "webSiteUrl";
	/**
	 * Algorithm name passed to MessageDigest.getInstance by both MD5 helpers.
	 */
	public static final String MD5 = "MD5";
	/**
	 * Last toast shown by createToastMessage, kept so the next call can cancel it; a new message
	 * replaces the old one instead of queueing behind it.
	 */
	private static Toast toastNew;

	/**
	 * Subdirectory of the internal files directory that holds downloads; wipeUserData deletes it
	 * recursively.
	 */
	private static final String APP_FILES_MAIN_DIRECTORY = "appFiles";
	/**
	 * Images sit inside the app files directory, so wiping that directory removes them too.
	 */
	private static final String IMAGES_MAIN_DIRECTORY = APP_FILES_MAIN_DIRECTORY + File.separator + "images";
	private static final String TAG = Utils.class.getSimpleName();
	/**
	 * UTC zone used by getDeviceTime and getEmptyCalendar.
	 */
	private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("UTC");
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd/MM/yyyy", RxConstants.LOCALE);
	
	/**
	 * Filled lazily by getDefaultEventBus.
	 */
	private static EventBus defaultEventBus = null;

	/**
	 * Chooses the read buffer size in getBufferBasedOnDataSize: 10 KB, 100 KB or 1000 KB.
	 */
	public enum DataSize {
		SMALL, NORMAL, BIG
	}

	/**
	 * Builds a maps directions URL with an optional start address and the destination coordinates,
	 * then opens it only if some activity resolves it.
	 */
	public static void startMapsIntent(Context context, String address, double latitude, double longitude) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://maps.google.com/maps?");
		if (!TextUtils.isEmpty(address)) {
			sb.append(String.format(RxConstants.LOCALE, "saddr=%s", address));
			sb.append("&");
		}
		// Coordinates get ten decimal places using RxConstants.LOCALE, not the device default;
		// with address X the URL ends in saddr=X&daddr=51.5000000000,-0.1200000000 for 51.5 and
		// -0.12.
		sb.append(String.format(RxConstants.LOCALE, "daddr=%.10f,%.10f", latitude, longitude));
		Uri uri = Uri.parse(sb.toString());

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		// Checking for a resolving activity first avoids ActivityNotFoundException from
		// startActivity; with none, a toast is shown instead.
		if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			context.startActivity(intent);
		} else {
			createToastMessage(context, context.getString(R.string.no_application_found_to_handle_this_action));
		}
	}

	/**
	 * Tries the market-scheme link first and falls back to the web store link for the same package
	 * id; both are resolved up front although only one is started.
	 */
	public static void startMarketIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
		List<ResolveInfo> availableMarketApps = context.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		Intent otherIntent = new Intent(Intent.ACTION_VIEW);
		otherIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
		List<ResolveInfo> availableOtherApps = context.getPackageManager().queryIntentActivities(otherIntent,
				PackageManager.MATCH_DEFAULT_ONLY);

		if (availableMarketApps.size() > 0) {
			context.startActivity(intent);
		} else if (availableOtherApps.size() > 0) {
			context.startActivity(otherIntent);
		} else {
			createToastMessage(context, context.getString(R.string.no_application_found_to_handle_this_action));
		}
	}

	/**
	 * Opens the system location-source settings screen, or shows the no-handler toast.
	 */
	public static void startSettingsIntent(Context context) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			context.startActivity(intent);
		} else {
			createToastMessage(context, context.getString(R.string.no_application_found_to_handle_this_action));
		}
	}

	/**
	 * True only when the connectivity service exists and its active network reports connected; a
	 * null active network gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		return false;
	}

	/********* check location settings *************/
	public static void checkLocationProviders(BaseFragmentActivity context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With no LocationManager, gpsEnabled stays true and no dialog appears; only a disabled
		// GPS provider prompts the user.
		boolean gpsEnabled = true;
		if (locationManager != null) {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		if (!gpsEnabled) {
			// The ENABLE_LOCATION_SERVICES id identifies the answer to whoever handles the dialog;
			// this method itself opens no settings.
			AlertDialogFragment.showAlertDialog(context, context.getString(R.string.app_name),
					context.getString(R.string.enable_location_servies), context.getString(R.string.yes),
					context.getString(R.string.no), AlertDialogId.ENABLE_LOCATION_SERVICES, null);
		}

	}

	/**
	 * Shows the PIN by default.
	 */
	public static void startWebViewIntent(BaseFragmentActivity context, String title, String url, boolean hideNavigation, boolean askForConfirmation) {
		startWebViewIntent(context, title, url, hideNavigation, askForConfirmation, true);
	}

	/**
	 * Either starts WebViewActivity at once or, when confirmation is asked, shows an OPEN_WEBSITE
	 * dialog whose Bundle carries the same four values under the same keys as the intent extras.
	 */
	public static void startWebViewIntent(BaseFragmentActivity context, String title, String url, boolean hideNavigation, boolean askForConfirmation, boolean showPIN) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("webViewTitle", title);
		intent.putExtra("webViewUrl", url);
		intent.putExtra("webViewHideNavigation", hideNavigation);
		intent.putExtra("showPIN", showPIN);
		if (askForConfirmation) {
			// On Home the advert timer is cleared before the dialog appears.
			if (context instanceof Home) {
				((Home) context).clearAdvertsTimer();
			}
			Bundle args = new Bundle();
			args.putString("webViewTitle", title);
			args.putString("webViewUrl", url);
			args.putBoolean("webViewHideNavigation", hideNavigation);
			args.putBoolean("showPIN", showPIN);

			AlertDialogFragment.showAlertDialog(context, context.getString(R.string.app_name),
					context.getString(R.string.would_you_like_to_view_the_website_), context.getString(R.string.yes),
					context.getString(R.string.no), AlertDialogId.OPEN_WEBSITE, args);
		} else {
			context.startActivity(intent);
		}
	}

	public static void startPhoneIntent(BaseFragmentActivity context, String telephone) {
		startPhoneIntent(context, telephone, false);
	}

	public static void startPhoneIntent(BaseFragmentActivity context, String telephone, boolean askForConfirmation) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + telephone));
		// The resolve check comes before the confirmation branch, so a device with no dialler gets
		// the toast and never sees the dialog.
		if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			if (askForConfirmation) {
				Bundle args = new Bundle();
				args.putString(TELEPHONE, telephone);
				AlertDialogFragment.showAlertDialog(context, context.getString(R.string.app_name),
						context.getString(R.string.would_you_like_to_call_this_number),
						context.getString(R.string.yes), context.getString(R.string.no), AlertDialogId.OPEN_TELEPHONE,
						args);
			} else {
				context.startActivity(intent);
			}
		} else {
			createToastMessage(context, context.getString(R.string.no_application_found_to_handle_this_action));
		}
	}

	/********** dialogs **********/
	public static ProgressDialog showIndeterminateDialog(Context context, String title, String message,
			boolean horizontalFlag, OnCancelListener onCancelListener) {
		ProgressDialog loadingDialog = new ProgressDialog(context);

		loadingDialog.setMessage(message);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCanceledOnTouchOutside(false);
		if (!TextUtils.isEmpty(title)) {
			loadingDialog.setTitle(title);
		}
		// Back and outside touches cannot cancel the dialog, so the cancel listener fires only if
		// the dialog is cancelled in code.
		loadingDialog.setCancelable(false);
		loadingDialog.setOnCancelListener(onCancelListener);

		// show can throw, for example when the context's window is gone; the error is logged and
		// the dialog is still returned, so callers can dismiss it without a null check.
		try {
			loadingDialog.show();
		} catch (Exception e) {
			LogUtils.d(TAG, "Couldn't show progress bar");
		}

		return loadingDialog;
	}

	/**
	 * Makes one HEALTH category per entry of RxConstants.ENGLISH_ALPHABET: the condition string, a
	 * space and the upper-cased letter as the title, with the letter alone as the second argument,
	 * e.g. letter a gives key A.
	 */
	public static ArrayList<Category> generateConditionsFromAtoZ(Context context) {
		ArrayList<Category> conditionsList = new ArrayList<Category>();
		for (String letter : RxConstants.ENGLISH_ALPHABET) {
			String upper = letter.toUpperCase(RxConstants.LOCALE);
			conditionsList.add(new Category(context.getString(R.string.condition) + " " + upper, upper,
					LeafletCategory.HEALTH));
		}
		return conditionsList;
	}

	/**
	 * Same as generateConditionsFromAtoZ but with the drug label and the DRUG category.
	 */
	public static ArrayList<Category> generateDrugsFromAtoZ(Context context) {
		ArrayList<Category> conditionsList = new ArrayList<Category>();
		for (String letter : RxConstants.ENGLISH_ALPHABET) {
			String upper = letter.toUpperCase(RxConstants.LOCALE);
			conditionsList
					.add(new Category(context.getString(R.string.drug) + " " + upper, upper, LeafletCategory.DRUG));
		}
		return conditionsList;
	}

	/**
	 * Returns the content frame under the decor view, which holds the activity's own layout.
	 */
	public static View getRootViewForActivity(BaseFragmentActivity activity) {
		return activity.getWindow().getDecorView().findViewById(android.R.id.content);
	}

	/**
	 * Hashes the UTF-8 bytes with SHA-256 and returns 64 lowercase hex digits; any failure, a null
	 * input included, yields null.
	 */
	public static String getSHA256FromString(String textToHash) {
		String SHA256;

		try {
			byte[] textBytes = textToHash.getBytes("utf-8");
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			SHA256 = bin2hex(md.digest(textBytes));
		} catch (Exception e) {
			LogUtils.d(TAG, "Couldn't generate hash");
			SHA256 = null;
		}

		return SHA256;
	}

	/**
	 * Same as getSHA256FromString but with MD5, giving 32 hex digits.
	 */
	public static String getMD5FromString(String textToHash) {
		String MD5;

		try {
			byte[] textBytes = textToHash.getBytes("utf-8");

			MessageDigest md = MessageDigest.getInstance(Utils.MD5);
			MD5 = bin2hex(md.digest(textBytes));
		} catch (Exception e) {
			LogUtils.d(TAG, "Couldn't generate hash");
			MD5 = null;
		}

		return MD5;
	}

	/**
	 * Reads the bytes as a positive big integer and zero-pads to two digits per byte so leading
	 * zero bytes survive; {0x00, 0x0f} uses %04x on 15 and prints 000f.
	 */
	private static String bin2hex(byte[] data) {
		return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
	}

	/**
	 * Throws a plain Exception when the installation id is null or empty, so callers never get an
	 * empty id.
	 */
	public static String getUniqueDeviceId(Context context) throws Exception {
		String installationId = Installation.getInstallationId(context);
		if (TextUtils.isEmpty(installationId)) {
			throw new Exception();
		}
		return installationId;
	}

	public static String getDeviceModel() {
		return String.format(RxConstants.LOCALE, "%s %s", Build.MANUFACTURER, Build.MODEL);
	}

	public static String getDeviceOS() {
		return RxConstants.ANDROID + " " + Build.VERSION.RELEASE;
	}

	/**
	 * Matches an upper-case postcode shape: an outward code of a letter, an optional second
	 * letter, a digit and an optional digit or letter, then an optional single space and a digit
	 * plus two letters, each letter from its allowed set; SW1A 1AA and SW1A1AA match, sw1a 1aa
	 * does not.
	 */
	public static boolean validatePostcode(String postcode) {
		Pattern pattern;
		Matcher matcher;

		String Postcode_PATTERN = "^((([A-PR-UWYZ][0-9][0-9]?)|(([A-PR-UWYZ][A-HK-Y][0-9][0-9]?)|(([A-PR-UWYZ][0-9][A-HJKSTUW])"
				+ "|([A-PR-UWYZ][A-HK-Y][0-9][ABEHMNPRV-Y])))) ?[0-9][ABD-HJLNP-UW-Z]{2})$";

		pattern = Pattern.compile(Postcode_PATTERN);
		matcher = pattern.matcher(postcode);
		return matcher.matches();
	}

	/**
	 * Applies the platform EMAIL_ADDRESS pattern to the whole string; a null email throws.
	 */
	public static Boolean validateEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean validateNhsNumber(String nhs) {
		int nhsNumberValidTotal = 10;

		int nhsLength = nhs.length();
		// Only the length is tested: empty or exactly ten characters passes, so any ten characters
		// such as abcdefghij are accepted.
		if (nhsLength == 0 || nhsLength == nhsNumberValidTotal) {
			return true;
		}
		return false;
	}

	/**
	 * Current only when both the stored and the server hash are non-empty and equal ignoring case;
	 * a missing hash on either side forces a download.
	 */
	private static boolean isDrugsDatabaseUpToDate(Context context, String drugsHash) {
		boolean isUpToDate = true;

		String localDrugsHash = PreferencesUtils.getDrugDatabaseHash(context);
		if (TextUtils.isEmpty(localDrugsHash) || TextUtils.isEmpty(drugsHash)) {
			isUpToDate = false;
		} else {
			isUpToDate = localDrugsHash.equalsIgnoreCase(drugsHash);
		}

		return isUpToDate;
	}

	/**
	 * Runs GetDrugsDBTask with drugDBListener, which decides whether to start GetDatabaseTask or
	 * hand the result straight to the caller's listener.
	 */
	public static void getDrugsDB(final BaseFragmentActivity context, final AsyncTaskListener listener) {
		AsyncTaskListener drugDBListener = new AsyncTaskListener() {

			@Override
			public void onSuccess(Object result) {
				// A null result reaches no listener at all.
				if (result != null) {
					final ResponseDrugsDB drugsDBResponse = (ResponseDrugsDB) result;
					// Empty strings for both file and hash, or a null file, mean nothing to
					// download and the response goes straight to the caller; any other file value
					// starts GetDatabaseTask, whose result then reaches the caller's listener
					// instead.
					if ("".equals(drugsDBResponse.getFile()) && "".equals(drugsDBResponse.getDataHash())) {
						listener.onSuccess(result);
					} else {
						if (drugsDBResponse.getFile() == null) {
							listener.onSuccess(result);
						} else {
							new GetDatabaseTask(context, context.getString(R.string.downloading_drugs_database_please_wait), listener).execute();
						}
					}
				}
			}

			@Override
			public void onFailure(Exception exception) {
				String message = context.getString(R.string.error_while_performing_operation);
				
				// A network failure shows the turn-on-internet text under the FORGOT_PIN id, with
				// OK in the fourth button slot; other errors go to the branch below.
				if(ExceptionHandler.checkIfNetworkException(exception, context) != null)		{
					// Display a slightly different message in the case of a network error
					AlertDialogFragment.showAlertDialog(context, context.getString(R.string.app_name),
							context.getString(R.string.please_turn_on_internet),null, context.getString(R.string.ok),
							AlertDialogId.FORGOT_PIN, null);
				} else {
					// Only messages of exceptions ExceptionHandler recognises are shown; all
					// others keep the generic text.
					if(ExceptionHandler.isKnownException(exception))	{
						message = exception.getMessage();
					}
					AlertDialogFragment.showAlertDialog(context, context.getString(R.string.app_name), message, null,
							context.getString(R.string.ok), AlertDialogId.CONFIRMATION, null);
				}
			}

			@Override
			public void onCancel() {

			}
		};
		// The caller's listener is never called on failure or cancel; drugDBListener handles
		// failures with dialogs itself.
		GetDrugsDBTask getDrugsDBtask = new GetDrugsDBTask(context, null, context.getString(R.string.checking_drugs_db),
				true, true, drugDBListener);
		getDrugsDBtask.execute();
	}

	/**
	 * Fetches pharmacy information: during login setup with the credentials' pharmacy id and a
	 * progress message, otherwise silently with the stored id, skipping the fetch when none is
	 * stored.
	 */
	public static void getPharmacyInformations(final BaseFragmentActivity context, final boolean loginSetup,
			final Credentials creds) {
		AsyncTaskListener pharmacyInfoListener = new AsyncTaskListener() {

			@Override
			public void onSuccess(Object result) {
				if (result != null) {
					ResponsePharmacyInformations pharmacyInfoResponse = (ResponsePharmacyInformations) result;
					// Each part is applied only when present, so a null branding, advert list or
					// surgery list leaves the stored one unchanged.
					if (pharmacyInfoResponse.getBrandingData() != null) {
						BrandingData currentBrandingData = PreferencesUtils.getBranding(context);
						String currentSplashUrl = null;
						if(currentBrandingData != null 
								&& currentBrandingData.getAppearance() != null 
								&& currentBrandingData.getAppearance().getSplashUrl() != null)	{
							currentSplashUrl = currentBrandingData.getAppearance().getSplashUrl();
						}
						// May be null when no earlier branding exists; the old splash file is
						// removed before the new branding and hash are saved, the BrandingUtils
						// cache is cleared and BrandingFetchedEvent is posted.
						ImageUtils.removeImageFile(context, currentSplashUrl);
						
						PreferencesUtils.saveBranding(context, pharmacyInfoResponse.getBrandingData());
						PreferencesUtils.saveBrandingHash(context, pharmacyInfoResponse.getBrandingHash());
						BrandingUtils.setBrandingUtils(null);
						getDefaultEventBus().post(new BrandingFetchedEvent(true));
					}
					if (pharmacyInfoResponse.getAdvertData() != null) {
						
						// Image files of every previously stored advert are deleted before the new
						// list and hash are saved, then AdvertsFetchedEvent is posted.
						List<Advert> oldAdverts = PreferencesUtils.getAdverts(context);
						if(oldAdverts != null)	{
							int adertSize = oldAdverts.size();
							for(int i = 0; i < adertSize; i++)	{
								ImageUtils.removeImageFile(context, oldAdverts.get(i).getImageUrl());
							}
						}
						
						PreferencesUtils.saveAdverts(context, pharmacyInfoResponse.getAdvertData());
						PreferencesUtils.saveAdvertsHash(context, pharmacyInfoResponse.getAdvertHash());
						
						getDefaultEventBus().post(new AdvertsFetchedEvent(true));
					}
					if (pharmacyInfoResponse.getSurgieres() != null) {
						PreferencesUtils.saveSurgeries(context, pharmacyInfoResponse.getSurgieres());
					}
					// check Drug DB's hash
					if (!isDrugsDatabaseUpToDate(context, pharmacyInfoResponse.getDrugsHash())) {
						// Runs on the application context with the new hash in both the login and
						// background paths; a stored ab12 against server AB12 counts as equal and
						// skips this download.
						new GetDatabaseTask(context.getApplicationContext(), pharmacyInfoResponse.getDrugsHash()).execute();
					}

					// Credentials are saved only after a successful fetch, so a failed login setup
					// stores no PIN or pharmacy id; the status becomes REGISTERED, YourDetails
					// opens with notLoggedIn and this activity finishes.
					if (loginSetup) {
						PreferencesUtils.savePin(context, creds.getPin());
						PreferencesUtils.savePharmacyId(context, creds.getPharmacyId());
						PreferencesUtils.saveEmail(context, creds.getMail());
						PreferencesUtils.saveUserStatus(context, "REGISTERED");

						Intent intent = new Intent(context, YourDetails.class);
						intent.putExtra("notLoggedIn", true);
						context.startActivity(intent);
						context.finish();
					}
				}
			}

			@Override
			public void onFailure(Exception exception) {
				// Background refreshes fail silently; only login setup shows an error dialog.
				if (loginSetup) {
					String message = context.getString(R.string.error_while_performing_operation);
					if(ExceptionHandler.isKnownException(exception))	{
						message = exception.getMessage();
					}

					AlertDialogFragment.showAlertDialog(context, context.getString(R.string.app_name), message,
							context.getString(R.string.ok), null, AlertDialogId.CONFIRMATION, null);
				}
			}

			@Override
			public void onCancel() {
			}
		};

		// creds must be non-null when loginSetup is true; otherwise it is never read.
		if (loginSetup) {
			// get pharmacy informations
			GetPharmacyInformationsTask getPharmacyInformationsTask = new GetPharmacyInformationsTask(context, null,
					context.getString(R.string.checking_pharmacy), true, true, pharmacyInfoListener,
					creds.getPharmacyId());
			getPharmacyInformationsTask.execute();
		} else {
			String pharmacyId = PreferencesUtils.getPharmacyId(context);
			if (!TextUtils.isEmpty(pharmacyId)) {
				// This constructor takes no progress message, unlike the login path.
				new GetPharmacyInformationsTask(context, false, pharmacyInfoListener, pharmacyId).execute();
			}
		}
	}

	/**
	 * Returns 10 KB, 100 KB or 1,024,000 bytes; a null dataSize throws from the switch.
	 */
	private static byte[] getBufferBasedOnDataSize(DataSize dataSize) {

		byte[] buffer = null;
		switch (dataSize) {
		case SMALL:
			buffer = new byte[1024 * 10];
			break;
		case NORMAL:
			buffer = new byte[1024 * 100];
			break;
		case BIG:
			buffer = new byte[1024 * 1000];
			break;
		default:
			break;
		}

		return buffer;
	}

	/**
	 * Closes a possibly null stream, printing and otherwise ignoring close failures so cleanup in
	 * finally blocks does not throw.
	 */
	private static void closeStream(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads address into the app files directory under the URL's last path segment, or a
	 * random name when there is none, reporting progress from 5 up to downloadPercentage; returns
	 * the written file and lets network and I/O errors propagate.
	 */
	private static File downloadAndSaveFileWithProgress(Context context, String address, DataSize dataSize,
			DownloadProgressListener downloadListener, int downloadPercentage) throws Exception {
		File file = null;
		String fileName = Uri.parse(address).getLastPathSegment();
		if (TextUtils.isEmpty(fileName)) {
			fileName = EncryptionUtils.generateRandomFileName();
		}

		URL url = new URL(address);
		HttpURLConnection connection;
		// Redirects are followed by hand through the Location header, opening a new connection on
		// the latest URL each time. The loop stops when the header is missing or malformed,
		// because new URL throws MalformedURLException for those, or when it points to the current
		// URL, compared case-insensitively. Each connection left is closed, and a 21st redirect (a
		// cycle) throws.
		int redirects = 0;
		while (true) {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(RxConstants.DEFAULT_HTTP_CONNECT_TIMEOUT);
			connection.setReadTimeout(RxConstants.DEFAULT_HTTP_READ_TIMEOUT);
			// setFollowRedirects is a static, process-wide setting for every HttpURLConnection,
			// not only this one.
			HttpURLConnection.setFollowRedirects(true);
			if(connection instanceof HttpsURLConnection)	{
				((HttpsURLConnection)connection).setSSLSocketFactory(MyUrlConnectionSSLSocketFactory.getInstance());
				((HttpsURLConnection)connection).setHostnameVerifier(MyUrlConnectionSSLSocketFactory.getHostnameVerifier());
			}
			URL possibleNewUrl;
			try	{
				// Reading a header connects and sends the request; when the loop ends, this
				// already connected connection is reused for the body below.
				possibleNewUrl = new URL(connection.getHeaderField("location"));
			} catch (MalformedURLException se)	{
				possibleNewUrl = null;
			}
			
			if(!checkIfRedirected(possibleNewUrl, url))	{
				break;
			}
			connection.disconnect();
			if (++redirects > 20) {
				throw new ProtocolException("Too many redirects: " + address);
			}
			url = possibleNewUrl;
		}

		
		if (downloadListener != null) {
			// update progress to 5%
			downloadListener.onUpdateProgress(5);
		}

		// download the file; the streams and the connection are closed on every path
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new BufferedInputStream(connection.getInputStream());
			// getContentLength gives -1 when no length is sent; then no percentage updates happen
			// during the loop and only the final jump to downloadPercentage is reported.
			int fileSize = connection.getContentLength();

			file = new File(Utils.getAppFilesRootDir(context), fileName);
			// A file of the same name from an earlier download is replaced.
			if (file.exists()) {
				file.delete();
			}
			output = new FileOutputStream(file);
			if (downloadListener != null) {
				// update progress to 10%
				downloadListener.onUpdateProgress(10);
			}

			byte buffer[] = getBufferBasedOnDataSize(dataSize);
			int bufferLength = 0;
			int downloadedSize = 0;
			float totalPercentageProgress = 0;
			int progress = 0;
			float downloadedProgress = 0;
			// Share of the bar given to the transfer after the first 10%; with downloadPercentage
			// 100 it is 0.9, so after 1,000,000 of 2,000,000 bytes progress is 50 * 0.9 + 10 = 55.
			float realDownloadProgressPercentage = (downloadPercentage - 10) / 100f;
			while ((bufferLength = input.read(buffer)) > 0) {
				output.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				if (fileSize > 0) {
					downloadedProgress = (((float) downloadedSize / (float) fileSize) * 100)
							* realDownloadProgressPercentage;
					totalPercentageProgress = downloadedProgress + 10;

					// Reports only whole-percent changes, so a large file triggers at most about
					// one update per percent.
					if ((int) totalPercentageProgress != progress) {
						progress = (int) totalPercentageProgress;
						if (downloadListener != null) {
							downloadListener.onUpdateProgress(progress);
						}
					}
				}
			}
			// Tops progress up to downloadPercentage when the length was unknown or rounding left
			// it short.
			if (totalPercentageProgress < downloadPercentage) {
				if (downloadListener != null) {
					downloadListener.onUpdateProgress(downloadPercentage);
				}
			}
			output.flush();
		} finally {
			closeStream(output);
			closeStream(input);
			try	{
				connection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return file;
	}
	
	private static boolean checkIfRedirected(URL possibleNewUrl, URL url)	{
		boolean redirected = false;
		if(possibleNewUrl == null || url == null)	{
			return redirected; 
		}
		redirected = !possibleNewUrl.toExternalForm().equalsIgnoreCase(url.toExternalForm());
		return redirected;
	}

	/**
	 * Reads in chunks of the DataSize buffer and decodes each chunk on its own with the given
	 * Base64 flags; any read, decode or write error returns false, and neither stream is closed
	 * here.
	 */
	public static boolean decodeBase64(InputStream inputStream, OutputStream outStream, int flags, DataSize dataSize) {
		boolean success = true;
		try {
			int bufferLength = 0;
			byte buffer[] = getBufferBasedOnDataSize(dataSize);
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				byte[] decodedBytes = Base64.decode(buffer, 0, bufferLength, flags);
				if (decodedBytes != null) {
					outStream.write(decodedBytes);
				}
			}
			outStream.flush();
		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	/**
	 * Hashes the file through a DigestInputStream, reading to end of stream and discarding the
	 * bytes; returns 32 hex digits, or null on any error such as a missing file.
	 */
	public static String getMD5FromFile(File file, DataSize dataSize) {
		String md5 = null;
		try {
			InputStream inputStream = new FileInputStream(file);
			DigestInputStream digestInputStream = new DigestInputStream(inputStream, MessageDigest.getInstance(MD5));
			digestInputStream.on(true);

			byte buffer[] = getBufferBasedOnDataSize(dataSize);
			int bufferLength = buffer.length;
			while (digestInputStream.read(buffer, 0, bufferLength) > 0) {
			}

			md5 = bin2hex(digestInputStream.getMessageDigest().digest());
			closeStream(inputStream);
			closeStream(digestInputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return md5;
	}

	/**
	 * Downloads the encoded drugs file in full with no listener, hashes it, decodes it into a new
	 * randomly named file, removes the encoded copy, replaces the old database file and stores the
	 * new path; returns the MD5 of the downloaded file.
	 */
	public static String downloadNewDrugsDatabase(Context context) throws Exception {
		DataSize dataSize = DataSize.BIG;
		File file = downloadAndSaveFileWithProgress(context, SyncHttpRequester.getInstance()
				.getDrugsDbFileAddress(), dataSize, null, 100);
		// The hash is taken from the downloaded encoded text, not from the decoded database.
		String drugsDBHash = getMD5FromFile(file, dataSize);

		File drugsDb = new File(getAppFilesRootDir(context), EncryptionUtils.generateRandomFileName());
		OutputStream outStream = new FileOutputStream(drugsDb);

		InputStream inputStream = new FileInputStream(file);
		// Flags 0 means Base64.DEFAULT.
		boolean decoded = decodeBase64(inputStream, outStream, 0, dataSize);
		closeStream(outStream);
		closeStream(inputStream);

		// On a decode failure the encoded download is deleted and a plain Exception thrown before
		// the stored location changes, so the old database path stays recorded.
		if (!decoded) {
			if (file.exists()) {
				file.delete();
			}
			throw new Exception();
		}
		if (file.exists()) {
			file.delete();
		}
		// delete old file
		DrugsDbOpenHelper.closeDatabase(TAG, context);
		// The open database was closed just before, so its file can be deleted; a null stored path
		// becomes an empty path, which names no existing file and deletes nothing.
		String oldPath = PreferencesUtils.getDrugDatabaseLocation(context);
		if(oldPath == null)	{
			oldPath = "";
		}
		File oldFile = new File(oldPath);
		if (oldFile.exists()) {
			oldFile.delete();
		}

		// The new location is saved only after the old file is removed.
		PreferencesUtils.saveDrugDatabaseLocation(context, drugsDb.getPath());

		return drugsDBHash;
	}

	public static void setErrorMessage(EditText editTextView, String errorMessage) {
		// Focusable in touch mode first, because requestFocus is refused in touch mode otherwise
		// and the error popup would not show.
		editTextView.setFocusableInTouchMode(true);
		editTextView.requestFocus();
		editTextView.setError(errorMessage);
	}

	/**
	 * Defaults to showing the error icon.
	 */
	public static void setErrorMessage(TextView textView, String errorMessage) {
		setErrorMessage(textView, errorMessage, false);

	}

	public static void setErrorMessage(TextView textView, String errorMessage, boolean noIcon) {
		textView.setFocusableInTouchMode(true);
		textView.requestFocus();
		if (noIcon) {
			// A null drawable shows the message without the error icon.
			textView.setError(errorMessage, null);
		} else {
			textView.setError(errorMessage);
		}
	}

	public static void setErrorMessage(EditText editTextView, String errorMessage, boolean noIcon) {
		editTextView.setFocusableInTouchMode(true);
		editTextView.requestFocus();
		if (noIcon) {
			editTextView.setError(errorMessage, null);
		} else {
			editTextView.setError(errorMessage);
		}
	}

	public static String getFormattedDate(String pattern, Date currentDate) {
		// The pattern is read in the formatter's locale and stays on the shared formatter for
		// later calls.
		DATE_FORMATTER.applyLocalizedPattern(pattern);
		return DATE_FORMATTER.format(currentDate);
	}

	public static int getAppVersion(Context context) {
		try {
			// Looks up the app's own package, which is expected to exist, so a failure becomes an
			// unchecked exception.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * A URL that is already valid, with the escapes its caller made, is returned as it is.
	 * Otherwise the multi-argument URI constructor quotes characters that are illegal in each
	 * component, for example a space in the path becomes %20; it also always quotes '%'.
	 */
	public static String encodeUrl(String urlToEncode) throws MalformedURLException, URISyntaxException {
		// Parsed as a URL first so malformed input throws MalformedURLException even where URI
		// would accept it.
		URL url = new URL(urlToEncode);
		try {
			return new URI(urlToEncode).toString();
		} catch (URISyntaxException e) {
			// raw text, quoted below
		}
		// getPort is -1 when the URL has no port, which this constructor treats as undefined.
		URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
				url.getQuery(), url.getRef());

		url = uri.toURL();
		return url.toString();
	}
	
	public static EventBus getDefaultEventBus()	{
		// Caches EventBus.getDefault on the first call and returns that instance afterwards.
		if(defaultEventBus == null)	{
			defaultEventBus = EventBus.getDefault();
		}
		return defaultEventBus;
	}
	
	@SuppressLint("NewApi")
	public static void setBackgroundDrawable(View view, Drawable drawable)	{
		// Uses setBackgroundDrawable below API 16 and setBackground from API 16 on.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)	{
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}
	
	/**
	 * Parses H:M into {hours, minutes}; 7:5 gives {7, 5}, while a missing part, a non-number or
	 * null gives {0, 0}, e.g. 7 alone gives {0, 0}.
	 */
	public static int[] getTimeFromText(String time)	{
		int[] hoursAndMinutes = new int[2];
		try	{
			String[] hoursMinutes = time.split(":");
			hoursAndMinutes[0] = Integer.parseInt(hoursMinutes[0]);
			hoursAndMinutes[1] = Integer.parseInt(hoursMinutes[1]);
		} catch (Exception e)	{
			hoursAndMinutes[0] = 0;
			hoursAndMinutes[1] = 0;
		}
		
		
		return hoursAndMinutes;
	}
	
	public static String getStringFromTime(int hours, int minutes)	{
		// Pads values below 10 with a leading zero, so (7, 5) gives 07:05.
		String hoursOfDay = hours < 10 ? ("0" + hours) : (hours + "");
		String minutesOfDay = minutes < 10 ? ("0" + minutes) : (minutes + "");
		
		return hoursOfDay + ":" + minutesOfDay;
	}
	
	/**
	 * Removes reminders, preferences, recent-search history, the branding cache unless branding is
	 * external, everything in the app files directory and the cached installation id.
	 */
	public static void wipeUserData(Context context)	{
		// delete all reminders
		ReminderUtils.removeAllReminders(context);
		// delete sharedPreferences
		PreferencesUtils.clearPreferences(context);
		// delete search suggestions
		new SearchRecentSuggestions(context, App.getInstance().getDrugsProvider(), 1).clearHistory();
		
		if(!App.getInstance().isBrandedExternally())	{
			// reset branding utils if the app has normal branding
			BrandingUtils.setBrandingUtils(null);
		}
		
		// Deletes the directory itself too; getAppFilesRootDir recreates it on its next call.
		deleteFiles(new File(getAppFilesRootDir(context)));
		Installation.setInstallationIdToNull();
	}
	
	private static String getInternalStorageDir(Context context)	{
		return context.getFilesDir().getAbsolutePath();
	}
	
	public static String getAppFilesRootDir(Context context)	{
		// Created on demand, so callers get an existing path unless directory creation fails.
		File appFilesRootDir = new File(Utils.getInternalStorageDir(context) + File.separator + APP_FILES_MAIN_DIRECTORY);
		createFolderWithParents(appFilesRootDir);
		
		return appFilesRootDir.getAbsolutePath();		
	}
	
	public static String getAppImagesDir(Context context)	{
		File appImagesRootDir = new File(Utils.getInternalStorageDir(context) + File.separator + IMAGES_MAIN_DIRECTORY);
		createFolderWithParents(appImagesRootDir);
		
		return appImagesRootDir.getAbsolutePath();		
	}
	
	/**
	 * Uses mkdir when the parent exists and mkdirs otherwise; creation results are not checked.
	 */
	private static void createFolderWithParents(File rootDir)	{
		if (!rootDir.exists()) {
			// create directory if parent exists
			File parentDir = rootDir.getParentFile();
			if (parentDir != null && parentDir.exists()) {
				rootDir.mkdir();
			} else {
				// create directory together with all the parents
				rootDir.mkdirs();
			}
		}
	}
	
	public static String appendSchemeToUrl(String urlWithoutScheme)	{
		if(urlWithoutScheme == null)	{
			urlWithoutScheme = "";
		}
		Uri uri = Uri.parse(urlWithoutScheme);
		if(TextUtils.isEmpty(uri.getScheme()))	{
			uri = Uri.parse("https://" + urlWithoutScheme);
		}
		
		String urlWithScheme;
		try	{
			urlWithScheme = encodeUrl(uri.toString());
		} catch (Exception e)	{
			urlWithScheme = uri.toString();
		}
		
		return urlWithScheme;
	}
	
	/**
	 * Resolves the theme's action bar size into pixels, using the platform attribute from API 11
	 * and the app's own attribute below; returns 0 when the theme defines none.
	 */
	public static int getActionBarHeight(Context context)	{
		int actionBarHeight = 0;
		
		final TypedValue tv = new TypedValue();
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)	{
			if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
			}
		} else {
			if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
			}
		}
		
		return actionBarHeight;
	}
	
	/**
	 * Returns null for a null cursor, an out-of-range row, an unknown column or a read error; the
	 * cursor is left at row.
	 */
	public static String getStringFromCursorColumn(Cursor cursor, int row, String columnName)	{
		String columnText = null;
		if(cursor != null && cursor.moveToPosition(row))	{
			int columnIndex = cursor.getColumnIndex(columnName);
			if(columnIndex != -1)	{
				try		{
					columnText = cursor.getString(columnIndex);
				} catch (Exception e)	{
					e.printStackTrace();
				}
			}
		}
		return columnText;
	}
	
	public static void closeCursor(Cursor cursor)	{
		if(cursor != null)	{
			cursor.close();
		}
	}
	
	/**
	 * Builds the fallback advert from the saved branding's website, or a null url when none is
	 * stored, with the splash icon.
	 */
	public static Advert getDefaultAdvert(Context context)	{
		BrandingData currentBranding = PreferencesUtils.getBranding(context);
		String url = null;
		if(currentBranding != null)	{
			url = currentBranding.getWebsite();
		}
		return new Advert(url, R.drawable.icon_splash, true);
	}
	
	/**
	 * The static keeps the last toast and its context until the next call.
	 */
	public static void createToastMessage(Context context, String message)	{
		if(toastNew != null)	{
			toastNew.cancel();
		}
		toastNew = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toastNew.show();
	}
	
	/**
	 * Converts dp using the display density and truncates: 10 dp at density 1.5 gives 15 px, 3 dp
	 * gives 4 (4.5 truncated).
	 */
	public static int convertDpToPx(Context context, int dp)	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Sets the calendar to midnight at the start of its day, in its own time zone.
	 */
	public static void resetCalendarHours(Calendar calendar)	{
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * Compares dates only, both reset to midnight in the default zone: yesterday 23:59 is past,
	 * today 00:01 is not.
	 */
	public static boolean isDateFromPast(long millis)	{
		Calendar calendarNow = Calendar.getInstance();
		Calendar calendarCheck = Calendar.getInstance();
		calendarCheck.setTimeInMillis(millis);
		resetCalendarHours(calendarNow);
		resetCalendarHours(calendarCheck);
		
		return calendarCheck.before(calendarNow);
	}
	
	public static void goToBackground(BaseFragmentActivity activity)	{
		// Passing true sends the whole task back whether or not this activity is its root.
		activity.moveTaskToBack(true);
	}
	
	/**
	 * Decodes as UTF-8, returning null when decoding throws, for example on a null array.
	 */
	public static String newUtf8String(byte[] data)	{
		String result = null;
		try	{
			result = new String(data, "utf-8");
		} catch (Exception e)	{
			LogUtils.d(TAG, "Empty string");
		}
		return result;
	}
	
	public static long getDeviceTime()	{
		// Epoch milliseconds do not depend on the zone, so this equals the current system time.
		return Calendar.getInstance(TIME_ZONE).getTimeInMillis();
	}
	
	public static Calendar getEmptyCalendar()	{
		// A UTC calendar with every field cleared, that is the epoch start, ready for fields to be
		// set.
		Calendar calendar = Calendar.getInstance(TIME_ZONE);
		calendar.clear();
		return calendar;
	}
	
	/**
	 * Depth first: children go before their directory, since File.delete fails on a non-empty
	 * directory; delete results are ignored.
	 */
	public static void deleteFiles(File root)	{
		if(root.isDirectory())	{
			String[] filesList = root.list();
			if(filesList != null && filesList.length > 0)	{
				for(int i = 0; i < filesList.length; i++)	{
					deleteFiles(new File(root, filesList[i]));
				}
			}
		}
		root.delete();
	}
	
	@SuppressLint("InlinedApi")
	public static void setHomeAsUpIndicator(BaseFragmentActivity activity) {
		// Tints the up arrow with the branding text colour and swaps it into the action bar; any
		// failure, such as a missing view, leaves the default icon.
		try {
			Drawable upIcon = activity.getResources().getDrawable(R.drawable.ic_action_up);
			Integer textColor = BrandingUtils.getInstance(activity).getTextColor();
	        if(textColor != null)	{
	        	// mutate gives this drawable its own state so the tint does not spread to other
	        	// users of the same resource.
	        	upIcon.mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
	        }
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // if Android 4.0+
	        	// From API 14 the indicator is taken as the first child of the home view's parent.
	        	ImageView upIndicator = (ImageView)((ViewGroup)activity.findViewById(android.R.id.home).getParent()).getChildAt(0);
	        	upIndicator.setImageDrawable(upIcon);
			} else {
				((ImageView) activity.findViewById(R.id.up)).setImageDrawable(upIcon);
			}
		} catch (Exception e){}
	}

	public static void styleSearchView(Context context, SearchView searchView, String searchViewHint)	{
		int red;
		int green;
		int blue;
		Integer color = BrandingUtils.getInstance(context).getActionBarTextColor(context);
		// Only branded apps are styled: with no action bar text colour the search view keeps its
		// default look.
		if(color != null)	{
			red = Color.red(color);
			green = Color.green(color);
			blue = Color.blue(color);
		} else {
			// if no branding return will display default search view
			return;
		}
		
		ImageView closeButton = (ImageView)searchView.findViewById(R.id.search_close_btn);
		if(closeButton != null)	{
			Drawable closeIcon = context.getResources().getDrawable(R.drawable.ic_action_close);
			closeIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			closeButton.setImageDrawable(closeIcon);
		}
		
		EditText searchPlate = (EditText)searchView.findViewById(R.id.search_src_text);
		if(searchPlate != null)	{
    		searchPlate.setTextColor(color);
    		// The hint uses the same colour at alpha 200 of 255, about 78% opacity.
    		searchPlate.setHintTextColor(Color.argb(200, red, green, blue));
    		SpannableStringBuilder sb = new SpannableStringBuilder(searchViewHint);
            searchPlate.setHint(sb);
    	}
	}
	
	/**
	 * Returns an unstarted task that the caller must execute; success shows REPEAT_SENT, failure
	 * shows the recognised message or the default text.
	 */
	public static SendRepeatOrderTask prepareSendRepeatTask(final BaseFragmentActivity context, ArrayList<Repeat> repeats)	{
		AsyncTaskListener taskListener = new AsyncTaskListener() {
			
			@Override
			public void onSuccess(Object result) {
				AlertDialogFragment.showAlertDialog(context, context.getString(R.string.app_name), context.getString(R.string.repeat_order_succesfully_sent), context.getString(R.string.ok), null, AlertDialogId.REPEAT_SENT, null);
			}
			
			@Override
			public void onFailure(Exception exception) {
				String message = context.getString(R.string.couldn_t_send_order);
				if(ExceptionHandler.isKnownException(exception))	{
					message = exception.getMessage();
				}
				
				// A terms exception gets the OPEN_TERMS_AND_CONDITIONS id instead of CONFIRMATION;
				// its message follows the same rule.
				if(exception instanceof TermsAndConditionsException)	{
					AlertDialogFragment.showAlertDialog(context, context.getString(R.string.app_name), message, context.getString(R.string.ok), null, AlertDialogId.OPEN_TERMS_AND_CONDITIONS, null);
				} else {
					AlertDialogFragment.showAlertDialog(context, context.getString(R.string.app_name), message, context.getString(R.string.ok), null, AlertDialogId.CONFIRMATION, null);
				}
			}
			
			@Override
			public void onCancel() {
				
			}
		};
		
		return new SendRepeatOrderTask(context, null, context.getString(R.string.sending_order_please_wait), true, false, taskListener, repeats);
	}
	
	
	/**
	 * @param cursor - cursor from which we want to retrieve value
	 * @param index - index of column, can be -1 which means no column was found
	 * @return - column value
	 */
	public static String getStringFromCursor(Cursor cursor, int index)	{
		// Reads the current row and expects a non-null cursor; read errors return null.
		String columnValue = null;
		if(index != -1)	{
			try {
				columnValue = cursor.getString(index);
			} catch (Exception e)	{
				// DO NOTHING
			}
		}
		
		return columnValue;
	}
	
	/**
	 * Scans from the first row for a fullDrugName equal, both sides trimmed, to the repeat's drug
	 * name; the first match fills the drug fields, stores the drug on the repeat and returns true.
	 */
	public static boolean matchDrug(Repeat repeat, Cursor results)	{
		boolean match = false;
		
		Drug drugSimple = repeat.getDrug();
		Drug matchedDrug = null;
		
		if(results != null)	{
			try	{
				if(results.moveToFirst())	{
					do {
						// A missing fullDrugName column gives index -1, getString throws and the
						// catch returns false with the repeat unchanged.
						String fullDrugName = results.getString(results.getColumnIndex("fullDrugName"));
						if(!TextUtils.isEmpty(fullDrugName) && fullDrugName.trim().equals(repeat.getDrugName().trim()))	{
							match = true;
							// An existing Drug is updated in place, so other references to it see
							// the new values.
							matchedDrug = drugSimple != null ? drugSimple : new Drug();
							matchedDrug.setCode(getStringFromCursor(results, results.getColumnIndex("drug_code")));
							matchedDrug.setAmp(getStringFromCursor(results, results.getColumnIndex("amp")));
							matchedDrug.setAmpp(getStringFromCursor(results, results.getColumnIndex("ampp")));
							matchedDrug.setVmp(getStringFromCursor(results, results.getColumnIndex("vmp")));
							matchedDrug.setVmpp(getStringFromCursor(results, results.getColumnIndex("vmpp")));
							matchedDrug.setName(getStringFromCursor(results, results.getColumnIndex("drugname")));
							matchedDrug.setStrength(getStringFromCursor(results, results.getColumnIndex("strenght")));
							matchedDrug.setSize(getStringFromCursor(results, results.getColumnIndex("size")));
							matchedDrug.setForm(getStringFromCursor(results, results.getColumnIndex("drugform")));
							repeat.setDrug(matchedDrug);
							break;
						}
					} while(results.moveToNext());
				}
			} catch (Exception e)	{
				e.printStackTrace();
			} 
		}
		return match;
	}
	
	public static boolean doesContainText(String stringToCheck, String givenText)	{
		// Only stringToCheck is lower-cased, so givenText must already be lower case: Aspirin
		// contains asp but not Asp; a null stringToCheck gives false.
		return stringToCheck != null ? (stringToCheck.toLowerCase(RxConstants.LOCALE).contains(givenText)) : false;
	}
}
