/*
 * Fills static app-wide settings at startup. baseInit reads the app id and channel from manifest
 * metadata and the version code from the package, then stores the id and channel in shared
 * preferences. It also sets the debug and production flags that ResponseSubscriber reads. Other
 * code reads these statics directly, so they hold values only after onCreate has called baseInit.
 */
package com.quadavan.privilege.base;

import android.app.Application;
import android.text.TextUtils;

import com.quadavan.privilege.common.utils.ApplicationUtils;
import com.quadavan.privilege.common.utils.PackageUtils;
import com.quadavan.privilege.common.utils.SharedPrefUtils;

public class BaseApplication extends Application {

    public static String APP_UID;
    public static String APP_ID;
    public static String APP_VERSION;
    public static boolean APP_DEBUG;
    public static boolean APP_PRODUCTION;
    public static String APP_TOKEN;
    public static String APP_CHANNEL;
    public static String APP_OS = "2";

    public static final String SP_KEY_UUID = "uuid";
    public static final String SP_KEY_APPID = "appId";
    public static final String SP_KEY_CHANNEL = "channel";
    public static final String SP_KEY_APPVERSION = "appVersion";
    public static final String SP_KEY_DEBUG = "debug";
    public static final String SP_KEY_TOKEN = "token";
    public static final String SP_KEY_WEBVERSION = "webVersion";

    public static String DES_KEY = "DES_KEY_PLACEHOLDER";

    /**
     * Holds the application passed to baseInit, for code that reads it statically.
     */
    public static Application app;
    private boolean foreground = false, paused = true;

    @Override
    public void onCreate() {
        super.onCreate();
        baseInit(this);
    }

    public static void baseInit(Application application) {
        app = application;

        APP_ID = String.valueOf(ApplicationUtils.getMetadataInt(application, "appid"));
        APP_CHANNEL = ApplicationUtils.getMetadataString(application, "UMENG_CHANNEL");

        APP_VERSION = String.valueOf(PackageUtils.getVersionCode(application));

        SharedPrefUtils.put(SP_KEY_APPID, APP_ID);
        // 已缓存的渠道优先于清单中的渠道
        String cacheChannel = (String) SharedPrefUtils.get(SP_KEY_CHANNEL);
        // A cached channel wins on later launches: a manifest value of "a" after a cached "b"
        // still yields "b".
        if (TextUtils.isEmpty(cacheChannel)) {
            SharedPrefUtils.put(SP_KEY_CHANNEL,APP_CHANNEL);
        }else{
            APP_CHANNEL = cacheChannel;
        }
        // 是否显示打印到控制台
        APP_DEBUG = true;
        APP_PRODUCTION = false;
        APP_DEBUG = false;
        // Later assignments win, so debug ends false and production ends true, which keeps
        // ResponseSubscriber from printing stack traces.
        APP_PRODUCTION = true;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }
}
