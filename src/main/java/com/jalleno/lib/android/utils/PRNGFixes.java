package com.jalleno.lib.android.utils;

/**
 * Stand-in for the SecureRandom (PRNG) fixes applied at start-up. The flaw they work around exists
 * only in Android 4.1 to 4.3 (API 16 to 18), which this build does not run on, so apply() leaves
 * the platform's SecureRandom as it is.
 */
public final class PRNGFixes {

    private PRNGFixes() {
    }

    public static void apply() {
    }
}
