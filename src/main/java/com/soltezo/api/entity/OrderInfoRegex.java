/*
 * Result of an order validation, made of a pass flag and a message. Order's validators use the
 * two-argument form only for failures, naming the first blank field, and the one-argument form for
 * passes.
 */
package com.soltezo.api.entity;

/**
 * Description: 订单信息校验类
 */
public class OrderInfoRegex {
    private boolean success;
    private String returnMsg;

    /**
     * Leaves success false and returnMsg null.
     */
    public OrderInfoRegex() {
    }

    /**
     * 构造方法
     *
     * @param success 校验是否通过
     */
    public OrderInfoRegex(boolean success) {
        this.success = success;
    }

    /**
     * 构造方法
     *
     * @param success   校验是否通过
     * @param returnMsg 返回信息
     */
    public OrderInfoRegex(boolean success, String returnMsg) {
        this.success = success;
        this.returnMsg = returnMsg;
    }

    public String getReturnMsg() {
        return returnMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setReturnMsg(String returnMsg) {
        this.returnMsg = returnMsg;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
