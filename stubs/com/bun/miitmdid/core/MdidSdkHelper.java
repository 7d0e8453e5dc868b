// Stand-in for the MSA device-identifier SDK (not served by any registry). This machine offers no
// OAID service: InitSdk answers "not supported" through the listener and returns 0, a code that
// is neither an error nor a request to wait.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        listener.OnSupport(false, null);
        return 0;
    }
}
