package de.garvadex.child;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.garvadex.child";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 60;
  public static final String VERSION_NAME = "0.18.1";
  public static final String API_BASE_URL = "https://backend.example";
}
