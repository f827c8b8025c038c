/*
 * Process-wide holder that is filled by init. getContext and getHandler return null until init has
 * run.
 */
package com.quadavan.privilege.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the application context and a main-thread Handler.
 */
public class UIUtils {

    private static Context sContext;
    private static Handler sHandler;

    public static void init(Context context) {
        // Keeping the application context rather than the caller's means a passed Activity is not
        // held beyond its life.
        sContext = context.getApplicationContext();
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static Context getContext() {
        return sContext;
    }

    public static Handler getHandler() {
        return sHandler;
    }
}
