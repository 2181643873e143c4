package com.calvarix.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calvarix.android.fishweather";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "FishWeather";
  public static final int VERSION_CODE = 730;
  public static final String VERSION_NAME = "5.0";
}
