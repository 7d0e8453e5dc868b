// Stand-in for the ad-delivery channel reader (not served by any registry): this build carries no
// ad-delivery channel, so there is none to read.
package com.bytedance.hume.readapk;

import android.content.Context;

public class HumeSDK {

    public static String getChannel(Context context) {
        return "";
    }
}
