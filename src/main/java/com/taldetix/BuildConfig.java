package com.taldetix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.maxapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.02-stable";
  public static final String TWA_URL = "https://app.chat.example";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final String SANDBOD_APP_BASE_URL = "https://push.chat.example/push/api/v1/app/";
  public static final String SANDBOD_APP_NAME = "max";
  public static final boolean SANDBOD_FCM_ENABLED = false;
  public static final String SANDBOD_SOCKET_ADDRESS = "push.chat.example/push";
  public static final String SANDBOD_SOCKET_PROTOCOL = "WSS";
}
