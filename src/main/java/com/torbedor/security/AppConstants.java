/*
 * Holds fixed build and app identity values, plus the two key byte arrays that
 * JNISecurity.signRequest chooses between by its debug flag.
 */
package com.torbedor.security;

public final class AppConstants {
    public static final String BUILD_TYPE = "release";

    public static final String APP_NAME = "QuKanE";

    public static final String PACKAGE_NAME = "com.torbedor.security";
    public static final byte[] PUBLIC_KEY_PRIMARY = {};
    public static final byte[] PUBLIC_KEY_SECONDARY = {};
    public static final boolean DEBUG = false;
}
