/*
 * Callback for a request: a typed ResponseBean subclass on success, or an error message.
 */
package com.zentevan.gamble.box.callbacks;

import com.zentevan.gamble.box.beans.ResponseBean;

public interface IConnectionListener {
    <T extends ResponseBean> void onSuccess(T result);
    void onFail(String errorMsg);
}
