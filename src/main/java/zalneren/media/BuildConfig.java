package zalneren.media;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  @Deprecated
  public static final String APPLICATION_ID = "zalneren.media";

  public static final String BUILD_TYPE = "debug";

  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 116;

  public static final String VERSION_NAME = "0.0.0-beta07";

  public static final String LIBRARY_PACKAGE_NAME = "zalneren.media";
}
