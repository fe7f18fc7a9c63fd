package com.jalleno.lib.android.activities;

import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J13: EnterVerificationCode after registration, by SMS code or by the e-mail link, reaching Home. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunVerificationTest {

	@Before
	public void servers() {
		Host.startServers();
	}

	/** Empty and wrong codes are refused, a quick resend gets 324, a later one a new code, which verifies. */
	@Test
	public void smsCodeVerifiesAccount() throws Exception {
		String email = "sms" + System.nanoTime() + "@example.com";
		EnterVerificationCode verify = register("HSP001", email, false);
		String first = latestCode(email);

		verify.findViewById(R.id.btn_verify).performClick();
		assertEquals(verify.getString(R.string.error_required),
				((TextView) verify.findViewById(R.id.txt_authorisation_code)).getError().toString());
		// Picks a code that cannot equal the one sent: 000000, unless that is the real code, in
		// which case 111111.
		Host.setText(verify, R.id.txt_authorisation_code, first.equals("000000") ? "111111" : "000000");
		verify.findViewById(R.id.btn_verify).performClick();
		assertEquals("The verification code is not correct.", Host.answerDialog(verify, true));

		verify.findViewById(R.id.btn_request_another_code).performClick();
		assertEquals(verify.getString(R.string.verification_code_already_sent), Host.answerDialog(verify, true));
		// Waits a little over a minute of real time, so the next request is no longer the quick
		// resend refused above.
		Thread.sleep(61000);
		verify.findViewById(R.id.btn_request_another_code).performClick();
		assertEquals(verify.getString(R.string.code_resent), Host.answerDialog(verify, true));
		String second = latestCode(email);
		// Splitting on the sms marker gives one more piece than there are matches, so 3 pieces
		// means exactly two sms codes were sent.
		assertEquals("two codes sent", 3, Host.admin("/codes?mail=" + email).split("\"kind\":\"sms\"").length);

		Host.setText(verify, R.id.txt_authorisation_code, second);
		verify.findViewById(R.id.btn_verify).performClick();
		assertEquals(verify.getString(R.string.account_verified_succesfully), Host.answerDialog(verify, true));
		assertEquals(Home.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
	}

	/** By e-mail: the screen polls getUserDetails/ until the link in the mail is opened; a screen left while its check is on its way polls no more. */
	@Test
	public void emailLinkVerifiesAccount() throws Exception {
		String email = "mail" + System.nanoTime() + "@example.com";
		EnterVerificationCode verify = register("RVP002", email, true);
		assertEquals(verify.getString(R.string.verification_mail_info),
				((TextView) verify.findViewById(R.id.txt_verification_description)).getText().toString());
		// A second screen, set up and then paused, plays the part of one left while its check is
		// on its way; it must end with no dialog.
		EnterVerificationCode left = Robolectric.buildActivity(EnterVerificationCode.class).setup().pause().get();
		idleFor(3000);
		String text = latest(email).get("text").getAsString();
		try (InputStream page = new URL(text.substring(text.indexOf("https://"))).openStream()) {
			page.read();
		}
		// Idles ten seconds of the main looper's clock so the screen's polling runs and sees the
		// account verified.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(verify.getString(R.string.account_verified_succesfully), Host.answerDialog(verify, true));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Real time passes again so any late answer to the paused screen's check arrives before
		// that screen is checked for a dialog.
		idleFor(3000);
		assertNull(Host.dialog(left));
		assertEquals(Home.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
	}

	/** Lets the main looper run for the given real time, as network answers come in. */
	private static void idleFor(long millis) {
		// The deadline is fixed once, before idling, so with 3000 the looper runs until three
		// seconds of wall-clock time have passed.
		long end = System.currentTimeMillis() + millis;
		Host.idleUntil(() -> System.currentTimeMillis() > end);
	}

	/**
	 * Signs up with PIN 9753 and fills valid details, choosing SMS or e-mail verification. It then
	 * continues, accepts the confirmation dialog and returns the screen started next.
	 */
	private static EnterVerificationCode register(String pharmacy, String email, boolean byMail) {
		YourDetails details = Host.signUp(pharmacy, "9753");
		Host.fillDetails(details, email, byMail);
		details.findViewById(R.id.btnContinue).performClick();
		Host.answerDialog(details, true);
		return Host.next(details);
	}

	private static com.google.gson.JsonObject latest(String email) throws Exception {
		// The admin listing for an address is a JSON array; its first element is taken as the
		// newest code.
		JsonArray codes = JsonParser.parseString(Host.admin("/codes?mail=" + email)).getAsJsonArray();
		return codes.get(0).getAsJsonObject();
	}

	private static String latestCode(String email) throws Exception {
		return latest(email).get("code").getAsString();
	}
}
