package com.yy.android.udbopensdk.utils;

import android.content.SharedPreferences;

import com.yy.android.udbopensdk.OpenUdbSdk;

import java.security.SecureRandom;

/**
 * Stand-in for the sign-in SDK's device helper: a made-up 15-digit device id, made once per
 * install and kept.
 */
public class CommonUtils {

    private static final String IMEI = "imei";

    public static synchronized String getImei() {
        SharedPreferences prefs = OpenUdbSdk.INSTANCE.getPreferences();
        String imei = prefs.getString(IMEI, null);
        if (imei == null) {
            StringBuilder sb = new StringBuilder("86");
            SecureRandom random = new SecureRandom();
            while (sb.length() < 15) {
                sb.append(random.nextInt(10));
            }
            imei = sb.toString();
            prefs.edit().putString(IMEI, imei).apply();
        }
        return imei;
    }
}
