package com.jalleno.lib.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.activities.EnterPin;
import com.jalleno.lib.android.activities.SplashScreen;
import com.jalleno.lib.android.activities.EnterPharmacyId;
import com.jalleno.lib.android.activities.YourDetails;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the launcher: starts the stand-in servers once per JVM, runs the
 * main looper while the app's network jobs finish, follows the activities the app starts, and
 * reads or draws what a screen shows.
 */
public final class Host {

	private Host() {
	}

	/** Starts stubs/servers once per JVM, outside Robolectric's sandbox class loader. */
	public static void startServers() {
		Thread thread = Thread.currentThread();
		ClassLoader sandbox = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(ClassLoader.getSystemClassLoader());
			ClassLoader.getSystemClassLoader().loadClass("standin.Servers").getMethod("start").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in servers did not start", e);
		} finally {
			thread.setContextClassLoader(sandbox);
		}
	}

	/** Lets the main looper run (Volley and AsyncTask deliver there) until done is true. */
	public static void idleUntil(Callable<Boolean> done) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (!done.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for the app");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates and shows the activity the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		}
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts a user sees on the activity's window, one line each. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				out.append(shown).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into target/screens/name.png (needs GraphicsMode NATIVE). */
	public static File screenshot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		return file;
	}

	/** The message of the app's dialog (AlertDialogFragment) shown last, or null when none is showing. */
	public static String dialog(FragmentActivity activity) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
		if (!(fragment instanceof AlertDialogFragment) || ((AlertDialogFragment) fragment).getDialog() == null
				|| !((AlertDialogFragment) fragment).getDialog().isShowing()) {
			return null;
		}
		TextView message = ((AlertDialogFragment) fragment).getDialog().findViewById(R.id.txt_dialog_message);
		return message == null ? "" : message.getText().toString();
	}

	/** Waits for the app's dialog, taps its positive (or negative) button and returns its message. */
	public static String answerDialog(final FragmentActivity activity, boolean positive) {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dialog(activity) != null;
			}
		});
		String message = dialog(activity);
		AlertDialogFragment fragment = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
		fragment.getDialog().findViewById(positive ? R.id.btn_positive_option : R.id.btn_negative_option).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** Types digits on the PIN keypad (PinKeyboardFragment) of the activity and presses Enter. */
	public static void typePin(Activity activity, String digits) {
		int[] keys = {R.id.btn_zero, R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four, R.id.btn_five,
				R.id.btn_six, R.id.btn_seven, R.id.btn_eight, R.id.btn_nine};
		for (char c : digits.toCharArray()) {
			activity.findViewById(keys[c - '0']).performClick();
		}
		activity.findViewById(R.id.btn_enter).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the result the finished child set back to the activity that started it for a result. */
	public static void deliverResult(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** GET on the stand-in servers' admin interface (e.g. "/codes?mail=..."), returning the body. */
	public static String admin(String pathAndQuery) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8099" + pathAndQuery).openConnection();
		try {
			return body(connection);
		} finally {
			connection.disconnect();
		}
	}

	/** POST of a JSON body to the stand-in pharmacy API (e.g. "sendNomination/"), returning the reply body. */
	public static String rx(String endpoint, String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("https://api.example/2.0/" + endpoint).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes("UTF-8"));
			}
			return body(connection);
		} finally {
			connection.disconnect();
		}
	}

	private static String body(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	/**
	 * A fresh patient on the stand-in (as J1/J10 would register one) with a unique e-mail, then set to
	 * status (e.g. "approve") by the pharmacy's side. Returns the e-mail.
	 */
	public static String newPatient(String pharmacyId, String pin, String status) throws Exception {
		String mail = "p" + System.nanoTime() + "@example.com";
		rx("sendNomination/", "{\"mail\":\"" + mail + "\",\"pin\":\"" + Utils.getSHA256FromString(pin)
				+ "\",\"pharmacyid\":\"" + pharmacyId + "\",\"mode\":\"new\",\"forename\":\"Test\",\"surname\":\"Patient\","
				+ "\"phone\":\"07700900000\",\"country\":\"England\",\"birthdate\":\"01/01/1980\",\"verifyby\":\"sms\"}");
		admin("/patient/" + status + "?mail=" + mail);
		return mail;
	}

	/**
	 * Stores a logged-in user as J2, J10 and J33 leave one: PIN hash, pharmacy, e-mail, nomination granted
	 * (push id already sent), status.
	 */
	public static void logIn(BaseFragmentActivity context, String mail, String pin, String pharmacyId, String status) {
		PreferencesUtils.savePin(context, Utils.getSHA256FromString(pin));
		PreferencesUtils.savePharmacyId(context, pharmacyId);
		PreferencesUtils.saveEmail(context, mail);
		PreferencesUtils.setNominationGranted(context);
		PreferencesUtils.setNominationIdSent(context, true);
		PreferencesUtils.saveUserStatus(context, status);
	}

	/**
	 * Starts the app with a logged-in user stored (see logIn): SplashScreen, the 4 s splash, EnterPin,
	 * where the PIN is typed. Returns the EnterPin screen.
	 */
	public static EnterPin unlock(String mail, String storedPin, String pharmacyId, String status, String typedPin) {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		logIn(splash, mail, storedPin, pharmacyId, status);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		EnterPin enterPin = next(splash);
		typePin(enterPin, typedPin);
		return enterPin;
	}

	/** A new user's first run on EnterPharmacyId (typed id, PIN and confirm, Continue); returns YourDetails. */
	public static YourDetails signUp(String typedPharmacyId, String pin) {
		final EnterPharmacyId screen = Robolectric.buildActivity(EnterPharmacyId.class).setup().get();
		((EditText) screen.findViewById(R.id.txt_pharmacy_id_new_user)).setText(typedPharmacyId);
		for (int field : new int[] {R.id.txt_pin_new_user, R.id.txt_confirm_pin_new_user}) {
			screen.findViewById(field).performClick();
			Activity keypad = next(screen);
			typePin(keypad, pin);
			deliverResult(screen, keypad);
		}
		screen.findViewById(R.id.btn_continue).performClick();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		return next(screen);
	}

	/** Fills YourDetails with good values (surgery entered by hand), verification by mail or SMS. */
	public static void fillDetails(YourDetails details, String email, boolean verifyByMail) {
		setText(details, R.id.txtHonorificTitle, "Ms");
		setText(details, R.id.txtFirstName, "Jane");
		setText(details, R.id.txtLastName, "Doe");
		setText(details, R.id.txtAddressLine1, "1 Park Row");
		setText(details, R.id.txtAddressLine2, "Leeds");
		setText(details, R.id.txtPostcode, "LS1 5HD");
		setText(details, R.id.txtNhsNumber, "9434765919");
		setText(details, R.id.txtMobile, "07700900123");
		setText(details, R.id.txtEmail, email);
		setText(details, R.id.txtConfirmEmail, email);
		setBirthDate(details, 1980, 4, 12);
		details.findViewById(R.id.layout_surgery).performClick();
		Activity select = next(details);
		select.findViewById(R.id.btnEnterManuallly).performClick();
		Activity manual = next(select);
		setText(manual, R.id.txtSurgeryName, "Park Surgery");
		setText(manual, R.id.txtSurgeryAddressLine1, "2 Park Row");
		setText(manual, R.id.txtSurgeryAddressLine2, "Leeds");
		setText(manual, R.id.txtSurgeryPostcode, "LS1 5HD");
		manual.findViewById(R.id.btnConfirm).performClick();
		deliverResult(select, manual);
		deliverResult(details, select);
		((RadioButton) details.findViewById(verifyByMail ? R.id.btnVerifyMail : R.id.btnVerifySms)).setChecked(true);
		((CheckBox) details.findViewById(R.id.checkAccepted)).setChecked(true);
	}

	/** Picks a date of birth on YourDetails' date picker (month 0-11). */
	public static void setBirthDate(Activity details, int year, int month, int day) {
		details.findViewById(R.id.layout_date_of_birth).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void setText(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** The action bar's Toolbar, which holds the options menu of an AppCompat activity. */
	public static Toolbar toolbar(View view) {
		if (view instanceof Toolbar) {
			return (Toolbar) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Toolbar toolbar = toolbar(((ViewGroup) view).getChildAt(i));
			if (toolbar != null) {
				return toolbar;
			}
		}
		return null;
	}

	/** Taps an action-bar control as a user does, once it is shown: an item by id, or the home button for android.R.id.home. */
	public static void tapActionBar(Activity activity, int id) {
		Toolbar bar = toolbar(activity.getWindow().getDecorView());
		View control = bar.findViewById(id);
		for (int i = 0; id == android.R.id.home && i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof ImageButton && ((ImageButton) bar.getChildAt(i)).getDrawable() == bar.getNavigationIcon()) {
				control = bar.getChildAt(i);
			}
		}
		if (control == null || !control.isShown()) {
			throw new AssertionError("action bar control not shown: " + activity.getResources().getResourceName(id));
		}
		control.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
