/*
 * Holds a phone code reply: a code_sign String and an int timeout, with accessors and a toString
 * over both.
 */
package com.zentevan.gamble.box.beans;

public class PhoneCodeResult extends ResponseBean {
    private String code_sign;
    /**
     * Stored as received; unset it reads 0.
     */
    private int timeout;

    @Override
    public String toString(){
        return "PhoneCodeResult: { code_sign = " + code_sign +
                " ,timeout= " + timeout +
                " }";
    }

    public String getCode_sign() {
        return code_sign;
    }

    public void setCode_sign(String code_sign) {
        this.code_sign = code_sign;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
