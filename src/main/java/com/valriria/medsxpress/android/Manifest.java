/*
 * Holds two custom permission name strings, each prefixed with the app package and nested under
 * permission.
 */
package com.valriria.medsxpress.android;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE="com.valriria.medsxpress.android.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="com.valriria.medsxpress.android.permission.MAPS_RECEIVE";
	}
}
