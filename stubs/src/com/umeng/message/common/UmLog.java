package com.umeng.message.common;

import android.util.Log;

/**
 * Stand-in for the push service's logger.
 */
public class UmLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
