// Stand-in for the carrier one-key sign-in SDK (not served by any registry): its result callback.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
