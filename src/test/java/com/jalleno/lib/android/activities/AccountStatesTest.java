package com.jalleno.lib.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J15/J16 and the rejected user: the pharmacy changes a patient's state, the next getUserDetails/
 * (Home's, on opening the app) routes through BaseAsyncTask; then BaseFragmentActivity's
 * redirectToProperScreen order and onResume routing.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountStatesTest {

	@Before
	public void servers() {
		Host.startServers();
	}

	/** Disabled by the pharmacy: UserDisabled with the server's message; back leaves the app. */
	@Test
	public void disabledUserSeesThePharmacysMessage() throws Exception {
		Home home = openAppAfter("disable");
		UserDisabled disabled = nextScreen(home, UserDisabled.class);
		String message = "Your account has been disabled by the pharmacy. Please contact your pharmacy.";
		assertEquals(message, ((TextView) disabled.findViewById(R.id.txt_user_blocked)).getText().toString());
		assertEquals(message, PreferencesUtils.getUserNominationDisabledMessage(disabled));
		disabled.onBackPressed();
		assertFalse(disabled.isFinishing());
	}

	/** Removed by the pharmacy: UserRemoved; Refresh keeps it while removed and leaves once restored. */
	@Test
	public void removedUserIsLetBackByRefreshOnceRestored() throws Exception {
		Home home = openAppAfter("remove");
		UserRemoved removed = nextScreen(home, UserRemoved.class);
		removed.findViewById(R.id.btn_refresh).performClick();
		assertEquals(removed.getString(R.string.your_account_has_been_removed_please_contact_your_pharmacy),
				Host.answerDialog(removed, true));
		assertFalse(removed.isFinishing());

		Host.admin("/patient/restore?mail=" + PreferencesUtils.getEmail(removed));
		removed.findViewById(R.id.btn_refresh).performClick();
		Host.idleUntil(removed::isFinishing);
		assertTrue(PreferencesUtils.isUserApproved(removed));
	}

	/** Rejected by the pharmacy: YourDetails, to change the details. */
	@Test
	public void rejectedUserIsSentToYourDetails() throws Exception {
		Home home = openAppAfter("reject");
		Host.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(YourDetails.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(PreferencesUtils.isUserRejected(home));
	}

	/** The first match wins: nomination not granted, registered, disabled, removed, rejected, else Home. */
	@Test
	public void redirectToProperScreenOrder() {
		EnterPin screen = Robolectric.buildActivity(EnterPin.class).setup().get();
		PreferencesUtils.saveUserStatus(screen, "DISABLED");
		screen.redirectToProperScreen();
		assertTrue(started(screen, YourDetails.class).getBooleanExtra(BaseFragmentActivity.NOT_LOGGED_IN, false));

		PreferencesUtils.setNominationGranted(screen);
		Object[][] cases = {{"REGISTERED", EnterVerificationCode.class}, {"DISABLED", UserDisabled.class},
				{"REMOVED", UserRemoved.class}, {"REJECTED", YourDetails.class}, {"CONFIRMED", Home.class}, {"APPROVED", Home.class}};
		for (Object[] c : cases) {
			PreferencesUtils.saveUserStatus(screen, (String) c[0]);
			screen.redirectToProperScreen();
			Intent intent = started(screen, (Class<?>) c[1]);
			assertEquals((String) c[0], "REMOVED".equals(c[0]) || "REJECTED".equals(c[0]), intent.getBooleanExtra("navigateToHome", false));
			assertFalse(intent.getBooleanExtra(BaseFragmentActivity.NOT_LOGGED_IN, false));
		}
	}

	/**
	 * On resume: removed, disabled, rejected each open their screen (and no PIN screen), except on
	 * the screens left out; otherwise the PIN is asked when the app has no record of being in front,
	 * but not on the PIN and set-up screens.
	 */
	@Test
	public void onResumeRouting() {
		Activity first = Robolectric.buildActivity(ChangePin.class).setup().get();
		assertTrue(started(first, EnterPin.class).getBooleanExtra("appWasInBackground", false));
		assertNull(shadowOf(first).getNextStartedActivity());
		Activity resetPin = Robolectric.buildActivity(ResetPin.class).setup().get();
		assertNull(shadowOf(resetPin).getNextStartedActivity());

		Object[][] cases = {{"REMOVED", UserRemoved.class}, {"DISABLED", UserDisabled.class}, {"REJECTED", YourDetails.class}};
		for (Object[] c : cases) {
			PreferencesUtils.saveUserStatus(first, (String) c[0]);
			Activity screen = Robolectric.buildActivity(ChangePin.class).setup().get();
			started(screen, (Class<?>) c[1]);
			assertNull(shadowOf(screen).getNextStartedActivity());
			Activity enterPin = Robolectric.buildActivity(EnterPin.class).setup().get();
			assertNull(c[0] + " on EnterPin", shadowOf(enterPin).getNextStartedActivity());
		}
	}

	/** A new approved patient logged in, changed by the pharmacy (admin action), then the app opened: Home. */
	private static Home openAppAfter(String action) throws Exception {
		String mail = Host.newPatient("MXHSP001", "1234", "approve");
		Host.admin("/patient/" + action + "?mail=" + mail);
		EnterPin enterPin = Host.unlock(mail, "1234", "MXHSP001", "APPROVED", "1234");
		return Host.next(enterPin);
	}

	private static <T extends Activity> T nextScreen(Activity from, Class<T> type) {
		Host.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		assertEquals(type.getName(), shadowOf(from).peekNextStartedActivity().getComponent().getClassName());
		return Host.next(from);
	}

	private static Intent started(Activity from, Class<?> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}
}
