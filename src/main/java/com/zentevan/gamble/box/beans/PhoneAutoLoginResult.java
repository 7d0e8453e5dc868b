/*
 * Reply bean adding only a mobile number to the inherited fields; toString prints just that
 * number.
 */
package com.zentevan.gamble.box.beans;

public class PhoneAutoLoginResult extends ResponseBean {
    private String mobile;

    @Override
    public String toString() {
        return "PhoneAutoLoginResult: { mobile = " + mobile + " }";
    }

    public String getMobile() {
        return mobile;
    }
}
