/*
 * Returns the app's own versionName from the package manager, or logs and returns an empty string
 * if the lookup throws.
 */
package com.zentevan.gamble.box.utility;

import android.content.Context;

public class PackageInfoUtil {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtil.exception(e);
            return "";
        }
    }
}
