package com.dortaria.mallya;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final long BUILD_TIME = 1661769556292L;
  public static final String VERSION_NAME = "1.3.5";
  public static final int VERSION_CODE = 129740;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.dortaria.mallya.prod";
  public static final String FLAVOR = "prod";
  public static final String[] SUPPORTED_META_UUID = {"EF11", "EF12", "EF10", "EF8C"};

}
