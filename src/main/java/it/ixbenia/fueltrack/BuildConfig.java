package it.ixbenia.fueltrack;

/** Compile-time constants for the build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "it.devsample.fueltrack";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "0.1.3";
    public static final String BUILD_TIME_DISPLAY = "2026-05-18 09:43 CEST";
}
