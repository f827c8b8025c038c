/*
 * Reads the manifest's meta-data through PackageManager with GET_META_DATA. Both getters share one
 * lookup helper and turn a failed package lookup into a default value.
 */
package com.quadavan.privilege.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's manifest meta-data.
 */
public class ApplicationUtils {

    private static Bundle getMetadata(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
    }

    public static int getMetadataInt(Context context, String name) {
        try {
            // Bundle.getInt also gives 0 for a missing key, so 0 can mean either an absent key or
            // a failed lookup.
            return getMetadata(context).getInt(name);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getMetadataString(Context context, String name) {
        try {
            // null likewise covers both an absent key and a failed lookup.
            return getMetadata(context).getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
