package com.jalleno.lib.android.fragments.repeats;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;

import com.jalleno.lib.R;
import com.jalleno.lib.android.Host;
import com.jalleno.lib.android.activities.BaseFragmentActivity;
import com.jalleno.lib.android.activities.NavigationActivity;
import com.jalleno.lib.android.models.ws.ResponsePharmacyInformations;
import com.jalleno.lib.android.utils.BrandingUtils;
import com.jalleno.lib.android.utils.PreferencesUtils;
import com.jalleno.lib.android.ws.SyncHttpRequester;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the repeat orders tab as Home's tile does (NavigationActivity.startActivity(ctx, 1)) for a
 * patient whose sign-up and approval are done: the preferences hold what those jobs leave
 * (credentials, status, the pharmacy's branding from the stand-in).
 */
final class OrdersHost {

	static final String ANNA = "anna.smith@example.com";

	private OrdersHost() {
	}

	/** A new patient at the pharmacy, approved, so runs sharing the stand-in don't collide. */
	static String newApprovedPatient(String pin) throws Exception {
		return Host.newPatient("MXHSP001", pin, "approve");
	}

	/** Home's repeat orders tile for the given patient, logged in with the given status stored. */
	static ActivityController<NavigationActivity> open(String mail, String pin, String status) {
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		NavigationActivity.startActivity(home, 1);
		Intent intent = shadowOf(home).getNextStartedActivity();
		ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class, intent);
		logIn(controller.get(), mail, pin, status);
		// On a phone the shown window has the focus (the drug name's suggestions need it).
		return controller.setup().windowFocusChanged(true);
	}

	/** Stores the logged-in patient (Host.logIn) and the pharmacy's branding as the stand-in sends it. */
	static void logIn(final BaseFragmentActivity activity, String mail, String pin, String status) {
		Host.logIn(activity, mail, pin, "MXHSP001", status);
		final AtomicReference<Object> branding = new AtomicReference<>();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					branding.set(SyncHttpRequester.getInstance().getPharmacyInformations(activity, "MXHSP001"));
				} catch (Exception e) {
					branding.set(e);
				}
			}
		}).start();
		Host.idleUntil(() -> branding.get() != null);
		if (branding.get() instanceof Exception) {
			throw new IllegalStateException((Exception) branding.get());
		}
		ResponsePharmacyInformations info = (ResponsePharmacyInformations) branding.get();
		if (info.getBrandingData() != null) {
			PreferencesUtils.saveBranding(activity, info.getBrandingData());
			PreferencesUtils.saveBrandingHash(activity, info.getBrandingHash());
		}
		BrandingUtils.setBrandingUtils(null);
	}

	/** The fragment shown on top of the activity's container. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T shown(NavigationActivity activity) {
		T top = null;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment.isAdded() && !fragment.isDetached() && fragment.getView() != null) {
				top = (T) fragment;
			}
		}
		return top;
	}

	/** On AddDrugFragment: types in the drug name and taps the suggestion shown as pick. */
	static void pickDrug(NavigationActivity screen, String typed, String pick) {
		final AutoCompleteTextView name = screen.findViewById(R.id.txt_select_drug);
		name.requestFocus();
		name.setText(typed);
		Host.idleUntil(() -> name.getAdapter().getCount() > 0);
		// The suggestions are there; Robolectric does not open the drop-down by itself.
		name.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		// The user taps the row of the drop-down list that shows the drug.
		CursorAdapter suggestions = (CursorAdapter) name.getAdapter();
		for (int i = 0; i < suggestions.getCount(); i++) {
			if (pick.equals(String.valueOf(suggestions.convertToString((Cursor) suggestions.getItem(i))))) {
				((ListPopupWindow) ReflectionHelpers.getField(name, "mPopup")).performItemClick(i);
				break;
			}
		}
		assertEquals(pick, name.getText().toString());
	}
}
