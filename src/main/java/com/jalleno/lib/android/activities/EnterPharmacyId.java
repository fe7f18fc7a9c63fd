/*
 * Hosts the pharmacy ID entry screen. On first creation it tries to load
 * com.jalleno.android.overriden.FragmentEnterPharmacyId by reflection, and falls back to the
 * library's FragmentEnterPharmacyId under the same tag. Positive clicks on DOWNLOAD_PHARMACY_INFO
 * dialogs are passed on through the default event bus.
 */
package com.jalleno.lib.android.activities;

import android.os.Bundle;

import com.jalleno.lib.R;
import com.jalleno.lib.android.fragments.AlertDialogFragment;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogId;
import com.jalleno.lib.android.fragments.AlertDialogFragment.AlertDialogListener;
import com.jalleno.lib.android.fragments.BaseFragment;
import com.jalleno.lib.android.fragments.FragmentEnterPharmacyId;
import com.jalleno.lib.android.models.events.EnterPharmacyIdDownloadInfoEvent;
import com.jalleno.lib.android.utils.GoogleAnalyticsUtils;
import com.jalleno.lib.android.utils.Utils;

public class EnterPharmacyId extends BaseFragmentActivity implements AlertDialogListener {

	// *** Life cycle methods

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_pharmacy_id);

		setScreenTitle(getString(R.string.welcome));
		// Only on first creation: after a recreation the fragment manager restores the fragment it
		// already holds, and adding another would stack a second copy.
		if (savedInstanceState == null) {

			BaseFragment fragment = null;

			try {
				// Every failure is swallowed here, including a missing class, a class without a
				// usable no-argument constructor, or one that is not a BaseFragment. fragment then
				// stays null.
				Class<?> fragmentIDClass = Class.forName("com.jalleno.android.overriden.FragmentEnterPharmacyId");
				fragment = (BaseFragment) fragmentIDClass.newInstance();
			} catch(Exception ex) {
				//class not found or cannot be instantiated
			}

			if(fragment!= null) {
				addFragment(fragment, "fragmentEnterPharmacyId");
			} else {
				addFragment(new FragmentEnterPharmacyId(), "fragmentEnterPharmacyId");
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// *** Analytics start
		GoogleAnalyticsUtils.sendScreenView("New user / login");
		// *** Analytics end
	}

	@Override
	public void onPositiveClick(AlertDialogFragment alertDialog, AlertDialogId alertDialogId, Bundle extraInfo) {
		switch(alertDialogId) {
		case DOWNLOAD_PHARMACY_INFO:
			// The dialog's id and extras are posted as an event, so whichever subscriber owns the
			// download can handle it.
			Utils.getDefaultEventBus().post(new EnterPharmacyIdDownloadInfoEvent(alertDialogId, extraInfo));
			break;
		default:
			break;
		}
		
	}
}
