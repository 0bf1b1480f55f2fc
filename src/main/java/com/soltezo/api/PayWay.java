/*
 * Maps each payment method to the code string that Order.build() sends as PAY_TYPE: wallet "0",
 * WeChat "1", and ALL empty.
 */
package com.soltezo.api;

/**
 * Description: 支付方式枚举类
 */
public enum PayWay {
    /**
     * 钱包
     */
    WALLET("0"),
    /**
     * 微信
     */
    WECHAT("1"),
    /**
     * 所有
     */
    ALL("");

    PayWay(String pay) {
        this.pay = pay;
    }

    public String getPayName() {
        return pay;
    }

    private String pay;
}
