/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (the host
 * is absent on these machines). The stand-in host counts as present, so availability is SUCCESS.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class GooglePlayServicesUtil {
	/** Package of the services host that the error resolutions point at */
	private static final String HOST_PACKAGE = "com.google.android.gms";

	private GooglePlayServicesUtil() {
	}

	/**
	 * @return SUCCESS: the stand-in host is always installed, enabled and up to date
	 */
	public static int isGooglePlayServicesAvailable(final Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * A missing, outdated or disabled host can be fixed by the user; other errors can't.
	 */
	public static boolean isUserRecoverableError(final int errorCode) {
		switch (errorCode) {
			case ConnectionResult.SERVICE_MISSING:
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			case ConnectionResult.SERVICE_DISABLED:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns the activity that resolves a recoverable error: the store page of the host when it is
	 * missing or outdated, its settings page when it is disabled; null for other errors.
	 */
	public static PendingIntent getErrorPendingIntent(final int errorCode, final Context context, final int requestCode) {
		final Intent intent;
		switch (errorCode) {
			case ConnectionResult.SERVICE_MISSING:
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + HOST_PACKAGE));
				break;
			case ConnectionResult.SERVICE_DISABLED:
				intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + HOST_PACKAGE));
				break;
			default:
				return null;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}
}
