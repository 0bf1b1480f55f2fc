/*
 * Process-wide static settings that CloudObject reads: openId, phoneNo and prodType feed the
 * wallet page parameters, and pendingOrder supplies the pay page JSON and the WeChat app id. The
 * fields are plain mutable statics with no synchronization, so values stay until overwritten.
 */
package com.soltezo.ui.h5.js;

import com.soltezo.api.entity.Order;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description:js配置类
 */
public class JsConfig {
    public static String merchantName = "";         //商户名
    public static String merchantId = "";           //商户号
    public static String merchantSecret = "";       //商户秘钥
    public static String openId = "";               //外部用户标识
    public static String phoneNo = "";              //外部带入手机号
    public static String prodType = "";             //商品类型
    public static Order pendingOrder;               //待支付订单

    /**
     * api 路径与对应编号
     */
    private static Map<String,Integer> apiCodeMap;
    static {
        apiCodeMap = new HashMap<>();
        apiCodeMap.put("/api/checkAcctInfo", 1);
        apiCodeMap.put("/api/sendSmsCode", 2);
        apiCodeMap.put("/api/checkSmsCode", 3);
        apiCodeMap.put("/api/ocrIdentify", 4);
        apiCodeMap.put("/api/faceImageUpload", 5);
        apiCodeMap.put("/api/createCus", 6);
        apiCodeMap.put("/api/createAcct", 7);
        apiCodeMap.put("/api/checkBindCard", 8);
        apiCodeMap.put("/api/inPour", 9);
        apiCodeMap.put("/api/withDraw", 10);
        apiCodeMap.put("/api/walletPay", 11);
        apiCodeMap.put("/api/wechatAppPay", 12);
        apiCodeMap.put("/api/authenticationBindCard", 13);
        apiCodeMap.put("/api/bindAcctMaintenance", 14);
        apiCodeMap.put("/api/resetPassword", 15);
        apiCodeMap.put("/api/changePassword", 16);
        apiCodeMap.put("/api/checkTradeDetail", 17);
    }
}
