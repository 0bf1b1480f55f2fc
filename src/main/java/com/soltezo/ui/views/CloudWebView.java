/*
 * WebView with JavaScript enabled and a KbdBridge bound to this same view, exposed to page script
 * as KbdBridge; creators only need to load a URL.
 */
package com.soltezo.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import cn.zalreria.iprotect.plugin.KbdBridge;

/**
 * 钱包H5页面的WebView，开启JS并注册安全键盘接口
 */
public class CloudWebView extends WebView {

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public CloudWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new KbdBridge(context, this), "KbdBridge");
    }
}
