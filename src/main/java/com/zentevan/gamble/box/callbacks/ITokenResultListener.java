/*
 * Implements TokenResultListener with empty bodies, so token success and failure are both ignored
 * unless a subclass overrides them.
 */
package com.zentevan.gamble.box.callbacks;

import com.mobile.auth.gatewayauth.TokenResultListener;

public class ITokenResultListener implements TokenResultListener {
    @Override
    public void onTokenSuccess(String s) {
    }

    @Override
    public void onTokenFailed(String s) {

    }
}
