package com.seldalio.sharedresource;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.seldalio.sharedresource";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "relProduction";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
