/*
 * Fixed branding values: getters for the support and terms links, the branding version that App
 * reports, and the default colours App saves when no branding is stored.
 */
package com.valriria.medsxpress.android;

public class RowlandsConstants
{
	private static final String TERMS_CONDITIONS_LINK = "http://www.brand.example/page/privacy.cfm";
	private static final String SUPPORT_LINK = "http://www.brand.example/support";
	public static final String BRANDING_VERSION = "MX";
	/**
	 * Colours are kept as hex strings and passed unchanged to the Appearance setters.
	 */
	public static final String BRANDING_PRIMARY_COLOR = "#f68b1f";
	public static final String BRANDING_SECONDARY_COLOR = "#00a3ad";
	public static final String BRANDING_FONT_COLOR = "#ffffff";

	public static String getSupportUrl()
	{
		return SUPPORT_LINK;
	}

	public static String getTermsAndConditionUrl()
	{
		return TERMS_CONDITIONS_LINK;
	}
}
