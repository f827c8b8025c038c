package com.quadavan.privilege;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quadavan.privilege";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "duowan";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1-release";
    public static final boolean LOG_INFO = false;
    public static final boolean PRO = true;
}
