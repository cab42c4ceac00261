package com.obrilix.softphone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.ucdialer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "3.6.1";
  public static final String CONTROL_HUB = "https://hub.example";
  public static final String DEFAULT_ENV = "PHONES";
}
