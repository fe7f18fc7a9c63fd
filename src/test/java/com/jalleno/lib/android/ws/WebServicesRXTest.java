/*
 * Tests WebServicesRX.validateRxResponse on BaseJsonResponse objects that Gson builds from a
 * status and the message "message <status>". A passing status returns the same object; any other
 * throws, and expect catches it and checks its exact class. The test also follows preference side
 * effects: the pharmacy-removed flag, how a granted nomination changes the meaning of statuses
 * 314, 319 and 321, and the saved user status and disabled message.
 */
package com.jalleno.lib.android.ws;

import android.content.Context;

import com.google.gson.Gson;
import com.jalleno.lib.android.models.exceptions.CodeForPinResetAlreadySentException;
import com.jalleno.lib.android.models.exceptions.ExistingUserException;
import com.jalleno.lib.android.models.exceptions.InvalidPinException;
import com.jalleno.lib.android.models.exceptions.RxWebServiceException;
import com.jalleno.lib.android.models.exceptions.TermsAndConditionsException;
import com.jalleno.lib.android.models.exceptions.UserDisabledException;
import com.jalleno.lib.android.models.exceptions.VerificationCodeAlreadySentException;
import com.jalleno.lib.android.models.ws.BaseJsonResponse;
import com.jalleno.lib.android.models.ws.ResponseUserDetails;
import com.jalleno.lib.android.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/** validateRxResponse: which server status passes, which exception each other status gives. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesRXTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Built with a null argument; the tests call only validateRxResponse on it.
	 */
	private final WebServicesRX ws = new WebServicesRX(null);

	@Test
	public void statusMapping() throws Exception {
		// With no nomination granted yet, statuses 0, 308, 319 and 321 pass and return the same
		// object.
		for (int ok : new int[] {0, 308, 319, 321}) {
			BaseJsonResponse response = response(ok);
			assertSame(response, ws.validateRxResponse(context, response));
		}
		expect(301, InvalidPinException.class);
		expect(302, ExistingUserException.class);
		expect(318, CodeForPinResetAlreadySentException.class);
		expect(324, VerificationCodeAlreadySentException.class);
		expect(330, TermsAndConditionsException.class);
		// Before a nomination is granted, 314 gives the plain RxWebServiceException.
		expect(314, RxWebServiceException.class);
		// An unknown status keeps the response's message, here "message 999".
		assertEquals("message 999", expect(999, RxWebServiceException.class).getMessage());
		expect(106, RxWebServiceException.class);
		// Status 106 is expected to set the pharmacy-removed flag to 1, and the passing status 0
		// on the next call to reset it to 0.
		assertEquals(1, PreferencesUtils.getPharmacyRemoved(context));
		ws.validateRxResponse(context, response(0));
		assertEquals(0, PreferencesUtils.getPharmacyRemoved(context));

		// Once nomination is granted, 321 stops passing and 314 becomes UserDisabledException.
		PreferencesUtils.setNominationGranted(context);
		expect(321, RxWebServiceException.class);
		expect(314, UserDisabledException.class);
		// With status APPROVED saved, 319 is expected to throw, store DISABLED and keep the
		// response message as the nomination-disabled message.
		PreferencesUtils.saveUserStatus(context, "APPROVED");
		expect(319, UserDisabledException.class);
		assertEquals("DISABLED", PreferencesUtils.getUserStatus(context));
		assertEquals("message 319", PreferencesUtils.getUserNominationDisabledMessage(context));
	}

	/** User details that pass with no payload read as zeros, and a payload without a surgery has no surgery name. */
	@Test
	public void userDetailsWithoutPayloadOrSurgery() throws Exception {
		// Status 308 passes without a payload, so the same object comes back and each getter is
		// expected to read 0 rather than fail.
		ResponseUserDetails none = (ResponseUserDetails) ws.validateRxResponse(context,
				new Gson().fromJson("{\"status\":308,\"message\":\"m\"}", ResponseUserDetails.class));
		assertEquals(0, none.getMailConfirmed());
		assertEquals(0, none.getSmsConfirmed());
		assertEquals(0, none.getGender());
		assertEquals(0, none.getBirthDate());
		assertNull(new Gson().fromJson("{\"status\":0,\"payload\":{\"name\":\"Anna Smith\"}}", ResponseUserDetails.class).getSurgeryName());
	}

	/**
	 * Compares getClass with assertEquals, so a subclass of the expected type fails too. fail
	 * throws when the call returns normally, so the final return null only meets the return type.
	 */
	private Exception expect(int status, Class<? extends Exception> type) {
		try {
			ws.validateRxResponse(context, response(status));
		} catch (Exception e) {
			assertEquals("status " + status, type, e.getClass());
			return e;
		}
		fail("status " + status + " passed");
		return null;
	}

	/**
	 * The status is put straight into the JSON and the message is "message <status>", which the
	 * message assertions match.
	 */
	private static BaseJsonResponse response(int status) {
		return new Gson().fromJson("{\"status\":" + status + ",\"message\":\"message " + status + "\"}", BaseJsonResponse.class);
	}
}
