/*
 * Calls MdidSdkHelper.InitSdk with the context, true and the listener, and returns its int result;
 * the constructor makes the same call and discards that result.
 */
package com.zentevan.gamble.box.utility;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MiitHelper {
    public MiitHelper(Context context, IIdentifierListener listener) {
        initSdk(context, listener);
    }

    public static int initSdk(Context context, IIdentifierListener listener) {
        return MdidSdkHelper.InitSdk(context, true, listener);
    }
}
