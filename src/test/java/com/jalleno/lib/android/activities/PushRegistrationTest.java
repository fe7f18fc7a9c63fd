package com.jalleno.lib.android.activities;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.utils.GCMUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J33 Home registers for push messages and, with nomination granted, sends the id to the pharmacy. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	@Before
	public void servers() {
		Host.startServers();
	}

	/** Home's resume registers and sends the id for the patient; with the id stored it is not registered again. */
	@Test
	public void homeRegistersAndSendsTheId() throws Exception {
		String mail = Host.newPatient("MXHSP001", "1234", "approve");
		final Home home = HomeTest.signedIn("MXHSP001", mail, "1234");
		Host.idleUntil(() -> PreferencesUtils.isNominationIdSent(home));
		String id = GCMUtils.getRegistrationId(home);
		assertTrue(id, id.startsWith(home.getString(R.string.google_cloud_messaging_api_key) + ":"));

		int dialogs = ShadowDialog.getShownDialogs().size();
		assertEquals(id, home.registerToGcm(home));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	/** A failed registration offers to try again; Yes registers again. */
	@Test
	@Config(shadows = PushRegistrationTest.UnavailableGcm.class, instrumentedPackages = "com.google.android.gms.gcm")
	public void failedRegistrationOffersRetry() {
		Home home = HomeTest.signedIn("MXHSP001", "anna.smith@example.com", "1234");
		assertEquals("Registration for notifications failed. Try again?", Host.answerDialog(home, true));
		assertEquals("Registration for notifications failed. Try again?", Host.answerDialog(home, false));
		assertEquals(2, UnavailableGcm.attempts);
	}

	/** GCM as it answers when its service can't be reached. */
	@Implements(GoogleCloudMessaging.class)
	public static class UnavailableGcm {
		static int attempts;

		@Implementation
		public String register(String... senderIds) throws IOException {
			attempts++;
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
	}
}
