package com.privazo.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.privazo.brawler";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "brawler";
  public static final boolean DEV = false;
  public static final String VERSION_NAME = "0.0.79";
  public static final int VERSION_CODE = 79;
  public static final boolean NSC = true;
  public static final String LAB_WEB_URL = "";

  public static final String AUTH_URL = "https://builds.example/oros/";

  public static final String FEEDBACK_URL = "https://builds.example/brawler/feedback/";

  public static final String ENC_URL = "https://builds.example/brawler/feedback/enc/";

  // Base for downloadable game files; other paths are appended to it.
  public static final String ROM_URL = "https://builds.example/brawler/feedback/share/";
}
