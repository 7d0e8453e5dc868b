/*
 * Common reply fields that other result beans extend: a numeric code, a message, a data string and
 * a protocol id. Only data has a setter, so it alone can be replaced after the object exists.
 */
package com.zentevan.gamble.box.beans;

/**
 * 服务器返回的基础结构, 各结果 bean 继承它
 */
public class ResponseBean {
    private int code;
    private String msg;
    private String data;
    private String protocol_id;

    @Override
    public String toString() {
        return "ResponseBean: { code = " + code
                + " ,msg = " + msg
                + " ,data = " + data
                + " ,protocol_id = " + protocol_id
                + " }";
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getProtocol_id() {
        return protocol_id;
    }
}
