/*
 * Serializable holder for a payment outcome: an integer state and a message, set through the
 * two-argument constructor or the setters and read back through the getters.
 */
package com.soltezo.api.entity;

import java.io.Serializable;

public class PayResult implements Serializable {

    /**
     * 支付状态
     */
    private int payState;

    private String msg;

    public PayResult() {
    }

    public PayResult(int payState, String msg) {
        this.payState = payState;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public int getPayState() {
        return payState;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPayState(int payState) {
        this.payState = payState;
    }
}
