/*
 * Reads the installed package's versionCode, giving 0 when the package lookup fails.
 */
package com.quadavan.privilege.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    /**
     * This install's version code from the manifest.
     */
    public static int getVersionCode(Context context) {
        try {
            // Flags 0 suffice, since versionCode is part of every PackageInfo.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
