/*
 * Looks up pharmacy information for an entered ID in the background and fills the inherited
 * pharmacy-detail views with the result. If the lookup succeeds and returns branding data, it
 * hides the message text, shows the name and formatted address, and reveals the details panel. If
 * the lookup fails, it shows a message and hides the panel.
 */
package com.jalleno.lib.android.fragments;

import android.text.TextUtils;
import android.view.View;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.exceptions.NetworkException;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.models.ws.ResponsePharmacyInformations;
import com.jalleno.lib.android.tasks.BaseAsyncTask;
import com.jalleno.lib.android.tasks.GetPharmacyInformationsTask;

public class FragmentEnterPharmacyId extends BaseFragmentEnterPharmacyId {

    @Override
    protected void getPharmacyDetailsTask(final String pharmacyId) {
        BaseAsyncTask.AsyncTaskListener listener = new BaseAsyncTask.AsyncTaskListener() {

            @Override
            public void onSuccess(Object response) {
                // A null response or missing branding leaves every view unchanged, so whatever the
                // previous lookup displayed stays on screen.
                if (response == null) {
                    return;
                }

                BrandingData brandingData = ((ResponsePharmacyInformations) response).getBrandingData();
                if (brandingData == null) {
                    return;
                }
                txtPharmacyDetails.setVisibility(View.GONE);

                // IDs starting with "NUM" prefer the branch name and fall back to the pharmacy
                // name when the branch name is empty. For example, "NUM12" with branch "North"
                // shows "North", while "AB12" always shows the pharmacy name.
                if (pharmacyId.startsWith("NUM") && !TextUtils.isEmpty(brandingData.getBranchName())) {
                    txtPharmacyName.setText(brandingData.getBranchName());
                } else {
                    txtPharmacyName.setText(brandingData.getPharmacyName());
                }

                StringBuilder pharmacyAddress = brandingData.getFormattedPharmacyAddress();
                //set pharmacy data
                txtPharmacyAddress.setText(pharmacyAddress);

                viewPharmacyDetails.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Exception exception) {
                txtPharmacyDetails.setVisibility(View.VISIBLE);
                // Network errors get a fixed prompt instead of the exception text; any other
                // exception shows its own message, which may be null.
                txtPharmacyDetails.setText(exception instanceof NetworkException ? getString(R.string.enter_pharmacy_id_to_see_details)
                        : exception.getMessage());

                viewPharmacyDetails.setVisibility(View.GONE);
            }

            @Override
            public void onCancel() {
            }
        };
        // Each call starts its own task, and nothing here cancels an earlier one.
        GetPharmacyInformationsTask pharmacyInformationsTask = new GetPharmacyInformationsTask(getActivity(), true, listener, pharmacyId);
        pharmacyInformationsTask.execute();
    }
}
