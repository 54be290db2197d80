package com.renvaren.dmdplayground;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.renvaren.dmdplayground";
  public static final boolean PLAY_BUILD = false;
  public static final boolean STABLE_CHANNEL = false;
  public static final String UPDATE_FEED_PREFIX = "dmd_next";
  public static final String HUB_CLIENT_TAG = "dmd2next";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "sideload";
  public static final int VERSION_CODE = 77;
  public static final String VERSION_NAME = "1.0.77";
  /** Version of the bundled BRouter engine. */
  public static final String BROUTER_ENGINE_VERSION = "1.7.8";
}
