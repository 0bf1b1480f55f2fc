/*
 * Turns a caller's order map into the JSON request for wallet or WeChat payment. The caller runs
 * regex() first. It picks the wallet check, the WeChat check or both from payWay, reports the
 * first blank required field, and on success writes EQMTIP, THIRD_ID and possibly DISPLAY_PHONE
 * back into the shared orderMap. build() then reads that map together with static SdkConfig
 * values. It assembles a sorted top-level map holding a PAYMENT_METHOD array with a WeChat block
 * and a wallet block, which fastjson serializes. Skipping regex() leaves EQMTIP and THIRD_ID unset
 * when build() reads them.
 */
package com.soltezo.api.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.soltezo.api.PayWay;
import com.soltezo.business.utils.PayUtil;
import com.soltezo.config.SdkConfig;
import com.soltezo.device.IpAddressHelper;
import com.soltezo.device.StringUtils;
import com.soltezo.log.Logger2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Description: 此类将支付信息进行转化，最终生成JSON字符串。
 */
public class Order implements Serializable {
    /**
     * Holds the caller-supplied order fields keyed by upper-case names, and every method here
     * works on this one map. The validators put keys back into it, so the map must accept put()
     * calls, and build() reads what they wrote.
     */
    private Map<String, Object> orderMap;

    /**
     * Chooses which validator regex() runs and supplies PAY_TYPE in build(). build() dereferences
     * it, so it must be non-null by then.
     */
    private PayWay payWay;

    public Order() {
    }

    /**
     * Construction method
     *
     * @param orderMap order information
     */
    public Order(Map<String, Object> orderMap) {
        // With a null map nothing is assigned, so regex() fails with the invalid-order message and
        // build() cannot run.
        if (orderMap != null) {
            this.orderMap = orderMap;
            this.payWay = payWay;
        }
    }

    /**
     * 构造方法
     *
     * @param orderMap 订单信息
     * @param payWay   支付方式
     */
    public Order(Map<String, Object> orderMap, PayWay payWay) {
        // A null map leaves payWay unset as well, even when one is passed, so setOrderMap and
        // setPayWay are then needed before regex().
        if (orderMap != null) {
            this.orderMap = orderMap;
            this.payWay = payWay;
        }
    }

    /**
     * Access to the Construction of wallet payment structure
     *
     * @return 钱包支付的实体结构
     */
    private Map<String, Object> buildWallet() {
        // Every wallet key is put even when absent from orderMap, with its value passed through
        // StringUtils.nullToEmpty. The inner map is a HashMap, so its key order is not fixed,
        // unlike the TreeMap used for the WeChat block.
        Map<String, Object> map = new TreeMap<>();
        Map<String, Object> payment = new HashMap<>();
        payment.put("ACCT_NATURE", StringUtils.nullToEmpty(orderMap.get("ACCT_NATURE")));
        payment.put("DOCUMENT_ID", StringUtils.nullToEmpty(orderMap.get("DOCUMENT_ID")));
        payment.put("DOCUMENT_TYPE", StringUtils.nullToEmpty(orderMap.get("DOCUMENT_TYPE")));
        payment.put("MER_ID", StringUtils.nullToEmpty(orderMap.get("MER_ID")));
        payment.put("MER_NAME", StringUtils.nullToEmpty(orderMap.get("MER_NAME")));
        payment.put("ORDER_ID", StringUtils.nullToEmpty(orderMap.get("ORDER_ID")));
        payment.put("PAYEE_ACCT", StringUtils.nullToEmpty(orderMap.get("PAYEE_ACCT")));
        payment.put("PAYEE_NAME", StringUtils.nullToEmpty(orderMap.get("PAYEE_NAME")));
        payment.put("TRAN_AMT", StringUtils.nullToEmpty(orderMap.get("TRAN_AMT")));
        payment.put("RETURN_URL", StringUtils.nullToEmpty(orderMap.get("RETURN_URL")));
        payment.put("REALTIME_FLAG", StringUtils.nullToEmpty(orderMap.get("REALTIME_FLAG")));
        payment.put("NOTIFY_URL", StringUtils.nullToEmpty(orderMap.get("NOTIFY_URL")));
        payment.put("CHECK_OPTION", StringUtils.nullToEmpty(orderMap.get("CHECK_OPTION")));
        // CCY is fixed to CNY here, whereas the WeChat block copies CCY from the order map.
        payment.put("CCY", "CNY");
        map.put("walletPayment", payment);
        return map;
    }

    /**
     * Access to the wechat payment structure
     *
     * @return 微信支付的实体结构
     */
    private Map<String, Object> buildWechat() {
        Map<String, Object> map = new TreeMap<>();
        // The TreeMap keeps these keys in sorted order while fastjson walks the map.
        Map<String, Object> payment = new TreeMap<>();
        payment.put("MER_ID", StringUtils.nullToEmpty(orderMap.get("MER_ID")));
        payment.put("MER_NAME", StringUtils.nullToEmpty(orderMap.get("MER_NAME")));
        payment.put("APPID", StringUtils.nullToEmpty(orderMap.get("APPID")));
        payment.put("MER_ORDER_ID", StringUtils.nullToEmpty(orderMap.get("MER_ORDER_ID")));
        payment.put("DEVICE_INFO", StringUtils.nullToEmpty(orderMap.get("DEVICE_INFO")));
        payment.put("BODY", StringUtils.nullToEmpty(orderMap.get("BODY")));
        payment.put("SUB_APPID", StringUtils.nullToEmpty(orderMap.get("SUB_APPID")));
        payment.put("OP_USER_ID", StringUtils.nullToEmpty(orderMap.get("OP_USER_ID")));
        payment.put("OP_SHOP_ID", StringUtils.nullToEmpty(orderMap.get("OP_SHOP_ID")));
        payment.put("EXPAND_INFO", StringUtils.nullToEmpty(orderMap.get("EXPAND_INFO")));
        payment.put("TRAN_AMT", StringUtils.nullToEmpty(orderMap.get("TRAN_AMT")));
        payment.put("USER_IP", StringUtils.nullToEmpty(orderMap.get("USER_IP")));
        payment.put("RETURN_URL", StringUtils.nullToEmpty(orderMap.get("RETURN_URL")));
        payment.put("NOTIFY_URL", StringUtils.nullToEmpty(orderMap.get("NOTIFY_URL")));
        payment.put("ORDER_DATE", StringUtils.nullToEmpty(orderMap.get("ORDER_DATE")));
        payment.put("EXPIRE_TIME", StringUtils.nullToEmpty(orderMap.get("EXPIRE_TIME")));
        payment.put("GOODS_TAG", StringUtils.nullToEmpty(orderMap.get("GOODS_TAG")));
        payment.put("CCY", StringUtils.nullToEmpty(orderMap.get("CCY")));
        // generateRandomString(32) is called on every build(), so two builds of the same Order
        // differ in NONCE_STR.
        payment.put("NONCE_STR", StringUtils.generateRandomString(32));
        payment.put("LIMIT_VREDIT_PAY", StringUtils.nullToEmpty(orderMap.get("LIMIT_VREDIT_PAY")));

        map.put("wechatPayment", payment);
        return map;
    }

    /**
     * The wallet and WeChat payment to fill in the parameters were checked
     *
     * @param fields Input control parameter set
     * @return 校验结果类
     */
    private OrderInfoRegex regexAll(Map<String, Object> fields) {
        // Passes only when both the wallet and the WeChat checks pass, with the wallet check run
        // first. On a failure the failing check runs a second time to fetch its message. That
        // repeat gives the same result because each validator writes into orderMap only after all
        // of its checks pass. Example: complete wallet fields but a missing USER_IP give the
        // WeChat message about the terminal IP.
        if (regexWallet(fields).isSuccess()) {
            if (regexWechat(fields).isSuccess()) {
                return new OrderInfoRegex(true);
            } else {
                return regexWechat(fields);
            }
        } else {
            return regexWallet(fields);
        }
    }

    /**
     * Wallet payment check parameters
     *
     * @return 校验结果
     */
    private OrderInfoRegex regexWallet(Map<String, Object> fields) {
        // Checks stop at the first blank value and report only that field. For example, a map
        // missing both THIRD_OPEN_ID and PHONE_NO reports only the customer ID. This first check
        // reads the static SdkConfig.appId rather than the map.
        if (StringUtils.isBlank(SdkConfig.appId))
            return new OrderInfoRegex(false, "商户平台ID为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("THIRD_OPEN_ID"))))
            return new OrderInfoRegex(false, "客户ID为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("PROD_TYPE"))))
            return new OrderInfoRegex(false, "产品类型prodType为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("PHONE_NO"))))
            return new OrderInfoRegex(false, "手机号为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("MER_ID"))))
            return new OrderInfoRegex(false, "商户号为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("MER_NAME"))))
            return new OrderInfoRegex(false, "商户中文名称为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("ORDER_ID"))))
            return new OrderInfoRegex(false, "商户订单号为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("TRAN_AMT"))))
            return new OrderInfoRegex(false, "总金额为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("PAYEE_ACCT"))))
            return new OrderInfoRegex(false, "收款人账号为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("PAYEE_NAME"))))
            return new OrderInfoRegex(false, "收款人名称为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("ACCT_NATURE"))))
            return new OrderInfoRegex(false, "收款方账户属性为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("DOCUMENT_TYPE"))))
            return new OrderInfoRegex(false, "收款方证件类型为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("DOCUMENT_ID"))))
            return new OrderInfoRegex(false, "收款方证件号码为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("REALTIME_FLAG"))))
            return new OrderInfoRegex(false, "实时标志为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("CHECK_OPTION"))))
            return new OrderInfoRegex(false, "校验标志为空");
        // DISPLAY_PHONE defaults to "1" when it is missing or blank.
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("DISPLAY_PHONE")))) {
            // The default is written into orderMap, not fields; regex() passes the same map, so
            // build() later finds the string "1" here.
            orderMap.put("DISPLAY_PHONE", "1");
        }
        // Reached only when every check passes; the local IP and SdkConfig.appId are stored so
        // that build() emits them as EQMTIP and THIRD_ID.
        orderMap.put("EQMTIP", IpAddressHelper.getLocalIpAddress());
        orderMap.put("THIRD_ID", SdkConfig.appId);
        return new OrderInfoRegex(true);
    }

    /**
     * WeChat payment Check parameter
     *
     * @param fields 待校验的参数
     * @return 校验结果
     */
    private OrderInfoRegex regexWechat(Map<String, Object> fields) {
        // Unlike the wallet check, this one does not test SdkConfig.appId, so THIRD_ID gets
        // whatever that field holds, blank or not.
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("MER_ID"))))
            return new OrderInfoRegex(false, "商户号为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("PROD_TYPE"))))
            return new OrderInfoRegex(false, "产品类型prodType为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("APPID"))))
            return new OrderInfoRegex(false, "appId为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("MER_ORDER_ID"))))
            return new OrderInfoRegex(false, "商户订单号为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("BODY"))))
            return new OrderInfoRegex(false, "商品描述为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("TRAN_AMT"))))
            return new OrderInfoRegex(false, "总金额为空");
        if (StringUtils.isBlank(StringUtils.nullToEmpty(fields.get("USER_IP"))))
            return new OrderInfoRegex(false, "终端IP为空");

        orderMap.put("EQMTIP", IpAddressHelper.getLocalIpAddress());
        orderMap.put("THIRD_ID", SdkConfig.appId);
        return new OrderInfoRegex(true);
    }

    /**
     * 生成最终的JSON字符串
     *
     * @return 最终组装成功的JSON字符串
     */
    public String build() {
        // Precondition: orderMap and payWay are non-null, which a successful regex() guarantees.
        // Both payment blocks are always emitted, WeChat first and then wallet, whatever payWay
        // says; only PAY_TYPE tells them apart, e.g. WECHAT gives PAY_TYPE "1".
        Map<String, Object> order = new TreeMap<>();
        // An absent key yields the integer 1, while a present key keeps its stored value. After
        // regexWallet the key holds the caller's value or the string "1". After a WeChat-only
        // check it is absent unless the caller set it, so the JSON gets the number 1.
        order.put("DISPLAY_PHONE", orderMap.containsKey("DISPLAY_PHONE") ? orderMap.get("DISPLAY_PHONE") : 1);
        order.put("EQMTIP", StringUtils.nullToEmpty(orderMap.get("EQMTIP")));
        order.put("PAY_TYPE", payWay.getPayName());
        order.put("PHONE_NO", StringUtils.nullToEmpty(orderMap.get("PHONE_NO")));
        order.put("THIRD_ID", StringUtils.nullToEmpty(orderMap.get("THIRD_ID")));
        order.put("THIRD_OPEN_ID", StringUtils.nullToEmpty(orderMap.get("THIRD_OPEN_ID")));
        order.put("PROD_TYPE", StringUtils.nullToEmpty(orderMap.get("PROD_TYPE")));
        // The JSON key appId carries SdkConfig.appKey, while SdkConfig.appId travels as THIRD_ID,
        // written by the validators.
        order.put("appId", SdkConfig.appKey);
        JSONArray paymentMethods = new JSONArray();
        paymentMethods.add(buildWechat());
        paymentMethods.add(buildWallet());
        order.put("PAYMENT_METHOD", paymentMethods);
        // Top-level keys follow String order from the TreeMap, so the upper-case names come first
        // and appId comes last.
        return JSON.toJSONString(order);
    }

    /**
     * Needs orderMap to be set, as does putObject below.
     */
    public Object getObject(String key) {
        return orderMap.get(key);
    }

    /**
     * Returns the live map, so edits made through it reach later regex() and build() calls.
     */
    public Map<String, Object> getOrderMap() {
        return orderMap;
    }

    public PayWay getPayWay() {
        return payWay;
    }

    /**
     * Accepts only String values, although the map itself holds Objects.
     */
    public void putObject(String key, String value) {
        orderMap.put(key, value);
    }

    /**
     * 调用此方法进行字段的必须验证
     *
     * @return 校验结果
     */
    public OrderInfoRegex regex() {
        // Dispatch compares pay codes: "0" runs the wallet check and "1" the WeChat check. Any
        // other code, which with this enum means ALL and its empty code, runs both. The log tag is
        // PayUtil's simple name.
        Logger2.debug(PayUtil.class.getSimpleName(), "Pay verification...");
        if (orderMap == null || payWay == null)
            return new OrderInfoRegex(false, "订单信息无效");
        if (PayWay.WALLET.getPayName().equals(payWay.getPayName())) {
            Logger2.debug(PayUtil.class.getSimpleName(), "in wallet pay regex...");
            return regexWallet(orderMap);
        }
        if (PayWay.WECHAT.getPayName().equals(payWay.getPayName())) {
            return regexWechat(orderMap);
        }
        return regexAll(orderMap);
    }

    public void setOrderMap(Map<String, Object> orderMap) {
        this.orderMap = orderMap;
    }

    public void setPayWay(PayWay payWay) {
        this.payWay = payWay;
    }
}
