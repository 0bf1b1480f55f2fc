/*
 * Flat bean for order data whose fastjson annotations rename each snake_case field to the
 * upper-case key used in Order's maps, such as PHONE_NO or TRAN_AMT. It has only getters and
 * setters, performs no checks, and every field starts null. Its keys mix the top-level order keys,
 * the wallet payee fields and BODY from the WeChat set. It has no PAYMENT_METHOD nesting, so its
 * shape differs from the JSON that Order.build() produces.
 */
package com.soltezo.api.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.soltezo.api.PayWay;

import java.io.Serializable;

/**
 * Description: 订单信息
 */
public class OrderInfo implements Serializable {
    /**
     * Stored as a String, whereas Order.build() may emit the integer 1 under this key.
     */
    @JSONField(name = "DISPLAY_PHONE")
    private String display_phone;
    /**
     * This is the same key that Order's validators fill with the local IP address.
     */
    @JSONField(name = "EQMTIP")
    private String eqmtip;
    /**
     * Holds the PayWay enum itself, while Order.build() writes the getPayName() code under the
     * same PAY_TYPE key.
     */
    @JSONField(name = "PAY_TYPE")
    private PayWay payWay;
    @JSONField(name = "PHONE_NO")
    private String phone_no;
    /**
     * Order's validators fill this key from SdkConfig.appId.
     */
    @JSONField(name = "THIRD_ID")
    private String third_id;
    /**
     * Order's wallet check requires this key, and the WeChat check does not.
     */
    @JSONField(name = "THIRD_OPEN_ID")
    private String third_open_id;
    /**
     * BODY is required only by Order's WeChat check.
     */
    @JSONField(name = "BODY")
    private String body;
    /**
     * MER_ID is required by both of Order's checks, while MER_NAME and ORDER_ID below are required
     * only by the wallet check.
     */
    @JSONField(name = "MER_ID")
    private String mer_id;
    @JSONField(name = "MER_NAME")
    private String mer_name;
    @JSONField(name = "ORDER_ID")
    private String order_id;

    /**
     * The amount is kept as a string and is required by both of Order's checks.
     */
    @JSONField(name = "TRAN_AMT")
    private String tran_amt;
    /**
     * CHECK_OPTION through DOCUMENT_ID are all keys that only Order's wallet check requires.
     */
    @JSONField(name = "CHECK_OPTION")
    private String check_option;
    @JSONField(name = "PAYEE_ACCT")
    private String payee_acct;
    @JSONField(name = "PAYEE_NAME")
    private String payee_name;
    @JSONField(name = "REALTIME_FLAG")
    private String realtime_flag;
    @JSONField(name = "DOCUMENT_TYPE")
    private String document_type;
    @JSONField(name = "ACCT_NATURE")
    private String acct_nature;
    @JSONField(name = "DOCUMENT_ID")
    private String document_id;


    public String getAcct_nature() {
        return acct_nature;
    }

    public String getBody() {
        return body;
    }

    public String getCheck_option() {
        return check_option;
    }

    public String getDisplay_phone() {
        return display_phone;
    }

    public String getDocument_id() {
        return document_id;
    }

    public String getDocument_type() {
        return document_type;
    }

    public String getEqmtip() {
        return eqmtip;
    }

    public String getMer_id() {
        return mer_id;
    }

    public String getMer_name() {
        return mer_name;
    }

    public String getOrder_id() {
        return order_id;
    }

    public PayWay getPayWay() {
        return payWay;
    }

    public String getPayee_acct() {
        return payee_acct;
    }

    public String getPayee_name() {
        return payee_name;
    }

    public String getPhone_no() {
        return phone_no;
    }

    public String getRealtime_flag() {
        return realtime_flag;
    }

    public String getThird_id() {
        return third_id;
    }

    public String getThird_open_id() {
        return third_open_id;
    }

    public String getTran_amt() {
        return tran_amt;
    }

    public void setAcct_nature(String acct_nature) {
        this.acct_nature = acct_nature;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCheck_option(String check_option) {
        this.check_option = check_option;
    }

    public void setDisplay_phone(String display_phone) {
        this.display_phone = display_phone;
    }

    public void setDocument_id(String document_id) {
        this.document_id = document_id;
    }

    public void setDocument_type(String document_type) {
        this.document_type = document_type;
    }

    public void setEqmtip(String eqmtip) {
        this.eqmtip = eqmtip;
    }

    public void setMer_id(String mer_id) {
        this.mer_id = mer_id;
    }

    public void setMer_name(String mer_name) {
        this.mer_name = mer_name;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setPayWay(PayWay payWay) {
        this.payWay = payWay;
    }

    public void setPayee_acct(String payee_acct) {
        this.payee_acct = payee_acct;
    }

    public void setPayee_name(String payee_name) {
        this.payee_name = payee_name;
    }

    public void setPhone_no(String phone_no) {
        this.phone_no = phone_no;
    }

    public void setRealtime_flag(String realtime_flag) {
        this.realtime_flag = realtime_flag;
    }

    public void setThird_id(String third_id) {
        this.third_id = third_id;
    }

    public void setThird_open_id(String third_open_id) {
        this.third_open_id = third_open_id;
    }

    public void setTran_amt(String tran_amt) {
        this.tran_amt = tran_amt;
    }
}
