package com.torberex.gma.extension;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.torberex.gma.extension";

    @Deprecated
    public static final String APPLICATION_ID = "com.torberex.gma.extension";

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "";

    public static final int VERSION_CODE = 14018;
    public static final String VERSION_NAME = "1.40.18";

}
