/*
 * Sets up the application after the library's base initialisation. It stores default branding
 * colours when no branding is saved and marks the app as externally branded. It also registers the
 * drug suggestions authority and the support and terms links from RowlandsConstants, and reports
 * this app's branding version.
 */
package com.valriria.medsxpress.android;

import com.jalleno.lib.android.models.ws.BrandingData;
import com.jalleno.lib.android.utils.PreferencesUtils;

public class App extends com.jalleno.lib.android.app.App
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		setDefaultBranding();
		setBrandedExternally( true );
		setDrugsProvider( DrugSuggestionsProvider.AUTHORITY );
		setSupportUrl( RowlandsConstants.getSupportUrl() );
		setTermsUrl( RowlandsConstants.getTermsAndConditionUrl() );
    }

    private void setDefaultBranding()
    {
        // Defaults are written only when nothing is stored, so a saved branding is never
        // overwritten.
        BrandingData branding = PreferencesUtils.getBranding( this );
        if( branding == null )
        {
            branding = new BrandingData();
            // Appearance is an inner class and needs an enclosing BrandingData instance, hence
            // branding.new.
            BrandingData.Appearance appearance = branding.new Appearance();
            appearance.setPrimaryColor( RowlandsConstants.BRANDING_PRIMARY_COLOR );
            appearance.setSecondaryColor( RowlandsConstants.BRANDING_SECONDARY_COLOR );
            appearance.setFontColor( RowlandsConstants.BRANDING_FONT_COLOR );
            branding.setAppearance( appearance );

            PreferencesUtils.saveBranding( this, branding );
        }
    }

	@Override
	public String getBrandingVersion()
	{
		return RowlandsConstants.BRANDING_VERSION;
	}
}
