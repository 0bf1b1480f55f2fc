/*
 * Reuses all of WalletActivity's setup and changes only the page path it loads.
 */
package com.soltezo.ui.activity;

/**
 * 支付页：与钱包页相同，加载支付H5页面
 */
public class PayActivity extends WalletActivity {

    @Override
    protected String getPage() {
        return "h5/pay.html";
    }
}
