// Stand-in for the analytics and ad-reporting SDK (not served by any registry): it records what
// it is told in the log under the tag "AppLog" and sends nothing.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public class AppLog {
    public static final String TAG = "AppLog";

    public static void init(Context context, InitConfig config) {
        Log.i(TAG, "init appId=" + config.appId + " channel=" + config.channel + " autoStart=" + config.autoStart);
    }

    public static void setEncryptAndCompress(boolean enable) {
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onActivityPause() {
        Log.i(TAG, "onActivityPause");
    }

    public static void setUserUniqueID(String id) {
        Log.i(TAG, "setUserUniqueID " + id);
    }
}
