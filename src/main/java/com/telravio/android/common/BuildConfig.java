package com.telravio.android.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telravio.android.common";
  public static final String BUILD_TYPE = "bare";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 19050;
  public static final String VERSION_NAME = "19.5 (115)";
}
