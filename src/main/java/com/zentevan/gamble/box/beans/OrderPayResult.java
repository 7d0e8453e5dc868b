/*
 * Holds an order payment result: an order id String, two boolean flags and an int amount, each
 * with a getter and setter, plus a toString over all four.
 */
package com.zentevan.gamble.box.beans;

public class OrderPayResult extends ResponseBean {
    private String cp_order_id;
    /**
     * Field and accessor names keep the spelling stauts; renaming one without the others breaks
     * the getter/setter pairing.
     */
    private boolean stauts;
    private boolean isreport;
    /**
     * Unset it is 0, the same as a real zero amount.
     */
    private int amount;

    @Override
    public String toString() {
        return "OrderPayResult: { cp_order_id = " + cp_order_id
                + " ,stauts = " + stauts
                + " ,isreport = " + isreport
                + " ,amount = " + amount
                + " }";
    }

    public String getCp_order_id() {
        return cp_order_id;
    }

    public void setCp_order_id(String cp_order_id) {
        this.cp_order_id = cp_order_id;
    }

    public boolean isStauts() {
        return stauts;
    }

    public void setStauts(boolean stauts) {
        this.stauts = stauts;
    }

    public boolean isIsreport() {
        return isreport;
    }

    public void setIsreport(boolean isreport) {
        this.isreport = isreport;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
