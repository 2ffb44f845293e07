package com.torvetia.app.sdk;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.torvetia.app.sdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "globalConfig";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final boolean DEBUG = false;
}
