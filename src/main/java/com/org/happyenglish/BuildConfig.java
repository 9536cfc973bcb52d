package com.org.happyenglish;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String PACKAGE_NAME = "com.org.happyenglish";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "defaultFlavor";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "";
}
