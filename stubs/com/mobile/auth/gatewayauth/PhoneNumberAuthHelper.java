// Stand-in for the carrier one-key sign-in SDK (not served by any registry). There is no carrier
// network here, so getLoginToken reports onTokenFailed, unless a test has handed it a phone number
// with handCarrierNumber: then it reports a token for that number through onTokenSuccess, and the
// back-end stand-in resolves that token with numberForToken, as the carrier would.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneNumberAuthHelper {
    private static final Map<String, String> numbersByToken = new ConcurrentHashMap<>();
    private static String pendingToken;

    private final TokenResultListener listener;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    /** Test hook: the next sign-in succeeds for this number; returns its token. */
    public static String handCarrierNumber(String mobile) {
        String token = UUID.randomUUID().toString();
        numbersByToken.put(token, mobile);
        pendingToken = token;
        return token;
    }

    public static String numberForToken(String token) {
        return token == null ? null : numbersByToken.get(token);
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void setAuthSDKInfo(String info) {
    }

    public void getLoginToken(Context context, int timeout) {
        final String token = pendingToken;
        pendingToken = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (token != null) {
                        listener.onTokenSuccess(new JSONObject().put("code", "600000").put("token", token).toString());
                    } else {
                        listener.onTokenFailed(new JSONObject().put("code", "600008").put("msg", "no carrier network").toString());
                    }
                } catch (Exception e) {
                    listener.onTokenFailed(e.toString());
                }
            }
        });
    }

    public void hideLoginLoading() {
    }

    public void quitLoginPage() {
    }
}
