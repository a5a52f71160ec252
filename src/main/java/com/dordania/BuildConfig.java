package com.dordania;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dordania.yuantong";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yuantong";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "0.9.8r34";
}
