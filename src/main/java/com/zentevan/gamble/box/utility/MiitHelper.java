package com.zentevan.gamble.box.utility;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MiitHelper {
    public MiitHelper(Context cxt, IIdentifierListener _Listener) {
        CallFromReflect(cxt, _Listener);
    }

    public static int CallFromReflect(Context cxt, IIdentifierListener isLn) {
        return MdidSdkHelper.InitSdk(cxt, true, isLn);
    }
}
