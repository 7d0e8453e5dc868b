/*
 * Parameters of one HTTP request. The method, URL and parameter map are set once by the
 * constructor; the charset, form content type and both timeouts keep their defaults, because
 * nothing here changes them after construction.
 */
package com.zentevan.gamble.box.beans;

import java.util.Map;

/**
 * 一次网络请求的参数
 */
public class RequestBean {
    private String requestMethod;
    private String url;
    private Map<String, String> params;
    private String acceptCharset = "UTF-8";
    private String contentType = "application/x-www-form-urlencoded;charset=UTF-8";
    private int connectTimeout = 10000;
    private int readTimeout = 10000;

    public RequestBean(String requestMethod, String url, Map<String, String> params) {
        this.requestMethod = requestMethod;
        this.url = url;
        // The map is stored as passed, not copied, so later changes by the caller show through
        // getParams.
        this.params = params;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getAcceptCharset() {
        return acceptCharset;
    }

    public String getContentType() {
        return contentType;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
