/*
 * Entry points that check caller input and launch the payment or wallet screen. pay checks the
 * session token, the customer ID and the order's own validation, packs them into a Bundle and
 * starts PayActivity; each rejection reaches the caller's listener, when one is given, as a
 * PAY_FAILED result. The listener is kept in a static field so the payment screen can later hand
 * its outcome back through onResult. wallet runs similar checks but only logs rejections, since it
 * takes no listener.
 */
package com.soltezo.business.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soltezo.api.entity.Order;
import com.soltezo.api.entity.OrderInfoRegex;
import com.soltezo.api.entity.PayResult;
import com.soltezo.device.StringUtils;
import com.soltezo.init.SessionStore;
import com.soltezo.log.Logger2;
import com.soltezo.ui.activity.PayActivity;
import com.soltezo.ui.activity.WalletActivity;
import com.soltezo.ui.listener.PayResultListener;

/**
 * 支付工具类
 */
public class PayUtil {
    private static final String TAG = PayUtil.class.getSimpleName();
    /**
     * 支付回调监听
     */
    private static PayResultListener payResultListener;

    /**
     * Status codes carried in PayResult; only PAY_FAILED is set in this class.
     */
    public static final int PAY_FAILED = 0;
    public static final int PAY_SUCCESS = 1;
    public static final int PAY_CANCEL = 2;

    /**
     * 接受某个界面的回调，然后传到外部使用支付功能的Activity
     * 支付结果
     *
     * @param result
     */
    public static void onResult(PayResult result) {
        // With no stored listener the result is dropped.
        if (null != payResultListener) {
            payResultListener.onPayResult(result);
        }
    }

    /**
     * 支付API
     *
     * @param context         上下文
     * @param customerId      客户ID消息
     * @param phoneNumber     客户端手机号码
     * @param orderInfo       订单信息
     * @param resultListener 回调监听
     */
    public static void pay(Context context, String customerId, String phoneNumber, Order orderInfo,
                           PayResultListener resultListener) {
        Logger2.debug(TAG, "startPay...");
        if (StringUtils.isEmpty(SessionStore.getInstance().getToken())) {
            Logger2.debug(TAG, "startPay faild errorMsg:token非法");
            payFailed(resultListener, "token非法");
            return;
        }

        OrderInfoRegex regex;
        Bundle bundle = new Bundle();

        if (StringUtils.isEmpty(customerId)) {
            Logger2.debug(TAG, "startPay faild errorMsg:客户ID信息无效");
            payFailed(resultListener, "客户ID信息无效");
            return;
        }
        bundle.putString("thridOpenId", customerId);
        if (!StringUtils.isEmpty(phoneNumber)) {
            bundle.putString("phoneNumber", phoneNumber);
        }
        // orderInfo must be non-null, as its own regex() decides whether the order is valid and
        // supplies the rejection message.
        regex = orderInfo.regex();
        if (regex.isSuccess()) {
            payResultListener = resultListener;
            bundle.putSerializable("orderInfo", orderInfo);
            Intent intent = new Intent(context, PayActivity.class);
            intent.putExtras(bundle);
            // NEW_TASK lets the launch work from a non-Activity Context such as an Application.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Logger2.debug(TAG, "startPay faild errorMsg:" + regex.getReturnMsg());
            payFailed(resultListener, regex.getReturnMsg());
        }
    }

    /**
     * 支付未能发起时告知调用方
     */
    private static void payFailed(PayResultListener resultListener, String msg) {
        // A null listener means the caller gets no failure notice, only the debug log.
        if (null != resultListener) {
            resultListener.onPayResult(new PayResult(PAY_FAILED, msg));
        }
    }

    /**
     * 钱包API
     *
     * @param context     上下文
     * @param customerId  客户ID消息
     * @param phoneNumber 客户端手机号码
     * @param prodType    产品类型
     */
    public static void wallet(Context context, String customerId, String phoneNumber, String prodType) {
        Logger2.debug(TAG, "startWallet...");
        if (StringUtils.isEmpty(SessionStore.getInstance().getToken())) {
            Logger2.debug(TAG, "startWallet faild errorMsg:token非法");
            return;
        }

        Bundle bundle = new Bundle();

        if (StringUtils.isEmpty(customerId)) {
            Logger2.debug(TAG, "startWallet faild errorMsg:客户ID信息无效");
            return;
        }

        if (StringUtils.isEmpty(prodType)) {
            Logger2.debug(TAG, "startWallet faild errorMsg:产品类型prodType为空");
            return;
        }
        // The same "thridOpenId" and "phoneNumber" keys as in pay are used; "PROD_TYPE" carries
        // the product type.
        bundle.putString("thridOpenId", customerId);
        bundle.putString("PROD_TYPE", prodType);
        if (!StringUtils.isEmpty(phoneNumber)) {
            bundle.putString("phoneNumber", phoneNumber);
        }

        Intent intent = new Intent(context, WalletActivity.class);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


}
