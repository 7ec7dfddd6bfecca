package com.quavero.poweralarm;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quavero.poweralarm";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "Free";
    public static final int VERSION_CODE = 301140100;
    public static final String VERSION_NAME = "1.1.4";
}
