/*
 * Hosts an H5 page in a CloudWebView. It copies launch extras into static JsConfig fields, exposes
 * a CloudObject to page script, loads the base URL plus getPage(), and forwards every activity
 * result to that CloudObject. Subclasses change only the page path.
 */
package com.soltezo.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.soltezo.api.entity.Order;
import com.soltezo.settings.ApiConfig;
import com.soltezo.ui.activity.statusbar.StatusBarActivity;
import com.soltezo.ui.h5.js.CloudObject;
import com.soltezo.ui.h5.js.JsConfig;
import com.soltezo.ui.views.CloudWebView;

/**
 * 钱包页：H5页面与 CloudObject 交互
 */
public class WalletActivity extends StatusBarActivity {
    protected CloudWebView webView;
    protected CloudObject cloudObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras returns null when the intent carries no extras, so this activity must be
        // started with extras or the next line throws.
        Bundle extras = getIntent().getExtras();
        JsConfig.openId = extras.getString("thridOpenId", "");
        JsConfig.phoneNo = extras.getString("phoneNumber", "");
        JsConfig.prodType = extras.getString("PROD_TYPE", "");
        // Missing strings default to "", but a missing orderInfo leaves pendingOrder null. These
        // are static fields, so they overwrite values from any earlier launch.
        JsConfig.pendingOrder = (Order) extras.getSerializable("orderInfo");

        webView = new CloudWebView(this);
        cloudObject = new CloudObject(this, webView);
        // Registered before loadUrl, so the interface is already bound when the page first loads
        // and runs its script.
        webView.addJavascriptInterface(cloudObject, "CloudObject");
        setContentView(webView);
        webView.loadUrl(ApiConfig.getBaseUrl() + getPage());
    }

    protected String getPage() {
        return "h5/wallet.html";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        cloudObject.onResult(requestCode, resultCode, data);
    }
}
