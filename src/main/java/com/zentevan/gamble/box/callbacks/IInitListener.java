/*
 * Callback for init: the result as a String on success, or an error message.
 */
package com.zentevan.gamble.box.callbacks;

public interface IInitListener {
    void onSuccess(String result);
    void onFail(String errorMsg);
}
