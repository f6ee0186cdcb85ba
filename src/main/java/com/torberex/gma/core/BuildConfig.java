package com.torberex.gma.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean( "true" );
  public static final String BUILD = "202209021033";
  public static final String TAG = "v4.01.02";
  public static final String REVISION = "37f828473";
  public static final String LIBRARY_PACKAGE_NAME = "com.torberex.gma.core";
  public static final int MINIMUM_SDK_VERSION = 21;
  public static final int TARGET_SDK_VERSION = 31;
  public static final int COMPILE_SDK_VERSION = 31;
  public static final String BUILD_TOOLS_VERSION = "31.0.0";
  public static final String VERSION_CODE = "40102";
  public static final String VERSION_NAME = "4.01.02";
  public static final String BUILD_DATE = "2022/09/05 16:12:41 +0200";
  public static final String BUILD_TYPE = "debug";
  public static final String GSB_VERSION = "v4.01.01";
}
