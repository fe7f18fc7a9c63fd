/*
 * Debug-only logging helpers: each public method prints only when the build type is exactly
 * "debug", and hands the text to printResultToLogcat, which splits it into pieces so logcat does
 * not cut off long entries.
 */
package com.jalleno.lib.android.utils;

import android.util.Log;

import com.jalleno.lib.BuildConfig;

/** Custom logger for debugging. */
public class LogUtils {
	private static final int JSON_CHUNK_CHARACTERS = 4000;
	public static void d(final String tag, final String message) {
		if (BuildConfig.BUILD_TYPE.contentEquals("debug"))
			printResultToLogcat(tag, message, Log.DEBUG);

	}

	private static void printResultToLogcat(String tag, String message, int logLevel) {
		// A 9000-character message logs [0,4000), [4000,8000) and [8000,9000); an empty message
		// logs nothing, and any level other than DEBUG or ERROR goes out as verbose.
		for (int i = 0; i < message.length(); i += JSON_CHUNK_CHARACTERS) {
			final int end = (i + JSON_CHUNK_CHARACTERS ) > message.length() ? message.length() : (i + JSON_CHUNK_CHARACTERS );
			switch (logLevel) {
			case Log.DEBUG:
				Log.d(tag, message.substring(i, end));
				break;
			case Log.ERROR:
				Log.e(tag, message.substring(i, end));
				break;
			default:
				Log.v(tag, message.substring(i, end));
			}
		}
	}

	public static void e(final String tag, final String message) {
		if (BuildConfig.BUILD_TYPE.contentEquals("debug"))
			printResultToLogcat(tag, message, Log.ERROR);
	
	}

	public static void v(final String tag, final String message) {
		if (BuildConfig.BUILD_TYPE.contentEquals("debug"))
			printResultToLogcat(tag, message, Log.VERBOSE);
	}
}
