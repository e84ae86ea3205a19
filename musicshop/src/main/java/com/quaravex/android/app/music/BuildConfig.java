package com.quaravex.android.app.music;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.android.app.music";
  public static final String BUILD_TYPE = "liveUnsigned";
  public static final String FLAVOR = "example";
  public static final int VERSION_CODE = 1602456;
  public static final String VERSION_NAME = "16.0.2";
}
