package com.torberex.gma.fglgws;

/**
 * The BuildConfig class provides constants representing versions, revisions, build types
 * of libraries.
 */
public final class BuildConfig {
  public static final String BUILD_TYPE = "debug";
  public static final String ARM64_V8A_FGL_REVISION = "f4262d03";
  public static final String ARM64_V8A_FGL_VERSION = "4.01.01";
  public static final String ARM64_V8A_GWS_REVISION = "202204201231";
  public static final String ARM64_V8A_GWS_VERSION = "4.01.01";
  public static final String ARMEABI_V7A_FGL_REVISION = "f4262d03";
  public static final String ARMEABI_V7A_FGL_VERSION = "4.01.01";
  public static final String ARMEABI_V7A_GWS_REVISION = "202204201231";
  public static final String ARMEABI_V7A_GWS_VERSION = "4.01.01";
  public static final String X86_64_FGL_REVISION = "f4262d03";
  public static final String X86_64_FGL_VERSION = "4.01.01";
  public static final String X86_64_GWS_REVISION = "202204201231";
  public static final String X86_64_GWS_VERSION = "4.01.01";
  public static final String X86_FGL_REVISION = "f4262d03";
  public static final String X86_FGL_VERSION = "4.01.01";
  public static final String X86_GWS_REVISION = "202204201231";
  public static final String X86_GWS_VERSION = "4.01.01";
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String LIBRARY_PACKAGE_NAME = "com.torberex.gma.fglgws";
}
