package com.torberex.gma.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.torberex.gma.core";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.torberex.gma.core";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 14018;
  public static final String VERSION_NAME = "1.40.18";
  public static final String ARM64_V8A_FGL_REVISION = "17288c5d";
  public static final String ARM64_V8A_FGL_VERSION = "3.20.14";
  public static final String ARM64_V8A_GWS_REVISION = "202111081619";
  public static final String ARM64_V8A_GWS_VERSION = "3.20.14";
  public static final String ARMEABI_V7A_FGL_REVISION = "17288c5d";
  public static final String ARMEABI_V7A_FGL_VERSION = "3.20.14";
  public static final String ARMEABI_V7A_GWS_REVISION = "202111081619";
  public static final String ARMEABI_V7A_GWS_VERSION = "3.20.14";
  public static final String BUILD = "202112161136";
  public static final String BUILD_DATE = "2021/12/16 12:20:14 +0100";
  public static final String GSB_VERSION = "v3.20.14";
  public static final int MIN_SDK_VERSION = 21;
  public static final String REVISION = "64387a8f4";
  public static final String TAG = "v1.40.18";
  public static final String X86_64_FGL_REVISION = "17288c5d";
  public static final String X86_64_FGL_VERSION = "3.20.14";
  public static final String X86_64_GWS_REVISION = "202111081619";
  public static final String X86_64_GWS_VERSION = "3.20.14";
  public static final String X86_FGL_REVISION = "17288c5d";
  public static final String X86_FGL_VERSION = "3.20.14";
  public static final String X86_GWS_REVISION = "202111081619";
  public static final String X86_GWS_VERSION = "3.20.14";
}
