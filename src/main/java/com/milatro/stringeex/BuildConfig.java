package com.milatro.stringeex;

/**
 * The build's constants, as the Android build would generate them.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.milatro.stringeex";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
