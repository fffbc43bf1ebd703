package com.dallerix.zainet;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dallerix.zainet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zainet";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.15";
}
