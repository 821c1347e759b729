package ru.zaltevio.mykey.sdk.v1.migration;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ru.zaltevio.mykey.sdk.v1.migration";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "base";
  public static final String VERSION_NAME = "1.0.0.57";
}
