/*
 * Carries a single int, eliminate, alongside the shared ResponseBean fields; an unset value reads
 * 0.
 */
package com.zentevan.gamble.box.beans;

public class InitResultCenter extends ResponseBean {
    private int eliminate;

    @Override
    public String toString() {
        return "InitResult: { eliminate = " + eliminate
                + " }";
    }

    public int getEliminate() {
        return eliminate;
    }

    public void setEliminate(int eliminate) {
        this.eliminate = eliminate;
    }
}
