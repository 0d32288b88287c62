package it.rawfish.virtualphone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "it.rawfish.virtualphone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 2320;
  public static final String VERSION_NAME = "2.3.2";
  public static final String ENDPOINT_IAFY2 = Global.ENDPOINT_START;
  public static final Boolean ENABLE_ANSWERS = Boolean.parseBoolean("false");
}
