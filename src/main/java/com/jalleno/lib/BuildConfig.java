package com.jalleno.lib;

/**
 * Stand-in for the BuildConfig the Android build generates for the library. Only the build type
 * is read (LogUtils logs in "debug" builds only); this build is a release build.
 */
public final class BuildConfig {

    public static final String BUILD_TYPE = "release";

}
