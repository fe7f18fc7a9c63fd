/*
 * Customises the library's pharmacy-id entry screen for this app. A fixed string resource is shown
 * as a visible prefix before both id fields and is also prepended to the typed id to form the full
 * id. Pharmacy details are fetched with GetPharmacyInformationsTask. A successful lookup shows the
 * details panel and hides the message text, and a failure does the reverse.
 */
package com.jalleno.android.overriden;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.valriria.medsxpress.android.R;
import com.jalleno.lib.android.fragments.BaseFragmentEnterPharmacyId;
import com.jalleno.lib.android.models.exceptions.NetworkException;
import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.models.ws.ResponsePharmacyInformations;
import com.jalleno.lib.android.tasks.BaseAsyncTask;
import com.jalleno.lib.android.tasks.GetPharmacyInformationsTask;

public class FragmentEnterPharmacyId extends BaseFragmentEnterPharmacyId
{
	@Override
	public void onViewCreated( @NonNull View view, @Nullable Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		// The same resource is prepended in getFullPharmacyId, so the prefix the user sees always
		// matches the one that is sent.
		txtExistingPharmacyPrefix.setText( getString( R.string.enter_pharmacy_id_rowlands_signature ) );
		txtExistingPharmacyPrefix.setVisibility( View.VISIBLE );
		txtNewUserPharmacyPrefix.setText( getString( R.string.enter_pharmacy_id_rowlands_signature ) );
		txtNewUserPharmacyPrefix.setVisibility( View.VISIBLE );
	}

	@Override
	protected String getFullPharmacyId( String id )
	{
		// Plain concatenation with no separator: a prefix "P" and id "42" give "P42".
		return String.format( "%s%s", getString( R.string.enter_pharmacy_id_rowlands_signature ), id );
	}

	@Override
	protected void getPharmacyDetailsTask( String id )
	{
		BaseAsyncTask.AsyncTaskListener<ResponsePharmacyInformations> listener = new BaseAsyncTask.AsyncTaskListener<ResponsePharmacyInformations>()
		{
			@Override
			public void onSuccess( ResponsePharmacyInformations responsePharmacyInformations )
			{
				// A null response or null branding changes no view, so whatever panel or message
				// was showing before stays visible.
				if( responsePharmacyInformations != null )
				{
					BrandingData brandingData = responsePharmacyInformations.getBrandingData();
					if( brandingData != null )
					{
						txtPharmacyDetails.setVisibility( View.GONE );
						txtPharmacyName.setText( brandingData.getPharmacyName() );

						StringBuilder pharmacyAddress = brandingData.getFormattedPharmacyAddress();
						txtPharmacyAddress.setText( pharmacyAddress );

						viewPharmacyDetails.setVisibility( View.VISIBLE );
					}
				}
			}

			@Override
			public void onFailure( Exception e )
			{
				txtPharmacyDetails.setVisibility( View.VISIBLE );
				// A NetworkException shows a fixed prompt. Any other exception shows its own
				// message, which may be null.
				String errorText= e instanceof NetworkException ? getString( R.string.enter_pharmacy_id_to_see_details ) : e.getMessage();
				txtPharmacyDetails.setText( errorText );

				viewPharmacyDetails.setVisibility( View.GONE );
			}

			@Override
			public void onCancel()
			{

			}
		};

		GetPharmacyInformationsTask task = new GetPharmacyInformationsTask( getActivity(), true, listener, id );
		task.execute();
	}
}
