/*
 * Login reply that adds the user's name, id, password, phone, real-name status, timestamp, sign
 * and eliminate flag to the inherited code, message, data and protocol id. The class has no
 * setters or constructor, so nothing in it assigns these fields; they are only read through the
 * getters.
 */
package com.zentevan.gamble.box.beans;

public class LoginResultCenter extends ResponseBean {
    private String name;
    private String user_id;
    private String password;
    private String phone;
    private int real_name_status;
    private long timestamp;
    private String sign;
    private int eliminate;

    @Override
    public String toString() {
        // Prints every own field except password, so logging the object does not show it; the
        // inherited ResponseBean fields are not included either.
        return "LoginResultCenter: { name = " + name
                + " ,user_id = " + user_id
                + " ,phone = " + phone
                + " ,real_name_status = " + real_name_status
                + " ,timestamp = " + timestamp
                + " ,sign = " + sign
                + " ,eliminate = " + eliminate
                + " }";
    }

    public String getName() {
        return name;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public int getReal_name_status() {
        return real_name_status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }

    public int getEliminate() {
        return eliminate;
    }
}
