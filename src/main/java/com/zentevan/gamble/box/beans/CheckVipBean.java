/*
 * Holds the fields of a VIP card check response on top of the shared ResponseBean fields, with a
 * getter and setter per field and a toString that prints all eight values. The class does no
 * checking of its own, so an unset int reads as 0 and an unset String as null.
 */
package com.zentevan.gamble.box.beans;

public class CheckVipBean extends ResponseBean {
    /**
     * Kept as the raw String it was given; nothing here parses it as a time.
     */
    private String is_vipcard_time;
    /**
     * Int flag; if never set it stays 0, which cannot be told apart from an explicit 0.
     */
    private int is_vipcard;
    /**
     * Amount held as a whole int, so any fractional part must be dealt with before the setter is
     * called.
     */
    private int is_vipcard_money;
    private String is_vipcard_title;
    /**
     * Both limit values are Strings, so any numeric comparison is left to the caller.
     */
    private String is_vipcard_limit;
    private String is_vipcard_renew_limit;
    private String is_vipcard_show1;
    private String is_vipcard_show2;


    @Override
    public String toString(){
        // Null Strings print as the text null, since string concatenation converts them rather
        // than throwing.
        return "CheckVipBean: { is_vipcard_time = " + is_vipcard_time
                + ", is_vipcard = " + is_vipcard
                + ", is_vipcard_money = " + is_vipcard_money
                + ", is_vipcard_title = " + is_vipcard_title
                + ", is_vipcard_limit = " + is_vipcard_limit
                + ", is_vipcard_renew_limit = " + is_vipcard_renew_limit
                + ", is_vipcard_show1 = " + is_vipcard_show1
                + ", is_vipcard_show2 = " + is_vipcard_show2
                + " }";
    }

    public String getIs_vipcard_time() {
        return is_vipcard_time;
    }

    public void setIs_vipcard_time(String is_vipcard_time) {
        this.is_vipcard_time = is_vipcard_time;
    }

    public int getIs_vipcard() {
        return is_vipcard;
    }

    public void setIs_vipcard(int is_vipcard) {
        this.is_vipcard = is_vipcard;
    }

    public int getIs_vipcard_money() {
        return is_vipcard_money;
    }

    public void setIs_vipcard_money(int is_vipcard_money) {
        this.is_vipcard_money = is_vipcard_money;
    }

    public String getIs_vipcard_title() {
        return is_vipcard_title;
    }

    public void setIs_vipcard_title(String is_vipcard_title) {
        this.is_vipcard_title = is_vipcard_title;
    }

    public String getIs_vipcard_limit() {
        return is_vipcard_limit;
    }

    public void setIs_vipcard_limit(String is_vipcard_limit) {
        this.is_vipcard_limit = is_vipcard_limit;
    }

    public String getIs_vipcard_renew_limit() {
        return is_vipcard_renew_limit;
    }

    public void setIs_vipcard_renew_limit(String is_vipcard_renew_limit) {
        this.is_vipcard_renew_limit = is_vipcard_renew_limit;
    }

    public String getIs_vipcard_show1() {
        return is_vipcard_show1;
    }

    public void setIs_vipcard_show1(String is_vipcard_show1) {
        this.is_vipcard_show1 = is_vipcard_show1;
    }

    public String getIs_vipcard_show2() {
        return is_vipcard_show2;
    }

    public void setIs_vipcard_show2(String is_vipcard_show2) {
        this.is_vipcard_show2 = is_vipcard_show2;
    }
}
