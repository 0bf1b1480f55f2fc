/*
 * Single-method callback that hands a PayResult to its implementer.
 */
package com.soltezo.ui.listener;

import com.soltezo.api.entity.PayResult;

/**
 * 支付结果监听
 */
public interface PayResultListener {
    void onPayResult(PayResult result);
}
