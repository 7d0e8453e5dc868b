/*
 * Mutable holder for one saved account's name and password, set and read only through its setters
 * and getters; neither value is checked or transformed here.
 */
package com.zentevan.gamble.box.beans;

/**
 * 已保存的账号
 */
public class AccountBean {
    private String accountName;
    private String password;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
