package com.dalvatro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dalvatro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4219;
  public static final String VERSION_NAME = "4.2.19";
  // Fields from default config.
  public static final boolean LOG_DEBUG = false;
}
