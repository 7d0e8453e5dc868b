/*
 * Reads manifest meta-data values, caching the application's Bundle in a static field after the
 * first successful lookup so later calls skip PackageManager. If the lookup throws, or the app has
 * no meta-data and the null bundle throws, the exception is logged. getMetaBoolean then returns
 * dft, and getMetaString returns an empty string.
 */
package com.zentevan.gamble.box.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaDataUtil {
    static Bundle mBundle = null;

    public static boolean getMetaBoolean(Context context, String key, boolean dft) {
        if (mBundle != null) {
            return mBundle.getBoolean(key, dft);
        }
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            mBundle = appInfo.metaData;
            return mBundle.getBoolean(key, dft);
        } catch (Exception e) {
            LogUtil.exception(e);
        }
        return dft;
    }


    public static String getMetaString(Context context, String key) {
        if (mBundle != null) {
            // A cached bundle answers directly, so a missing key yields null here rather than the
            // empty string of the failure path.
            return mBundle.getString(key);
        }
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            mBundle = appInfo.metaData;
            return mBundle.getString(key);
        } catch (Exception e) {
            LogUtil.exception(e);
        }
        return "";
    }

}
