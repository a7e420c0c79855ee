package com.zenvitor.ble_scan_data_viewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenvitor.ble_scan_data_viewer";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1";
  // Field from default config.
  public static final int VERSION_CODE = 2;
}
