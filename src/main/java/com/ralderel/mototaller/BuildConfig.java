package com.ralderel.mototaller;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.ralderel.tallercliente.preview";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 23;
    public static final String VERSION_NAME = "0.10.13-preview";
    public static final String API_BASE_URL = "https://127.0.0.1/disabled/";
    public static final String API_KEY = "";
}
