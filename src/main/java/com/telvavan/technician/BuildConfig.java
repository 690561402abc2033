package com.telvavan.technician;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.telvavan.technician";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40208;
  public static final String VERSION_NAME = "4.2.8";
}
