/*
 * Keeps the DCloud WeChat login and share callback handling from its base class and adds only an
 * empty test method.
 */
package com.QuareTo.integrate.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 *  微信登录与分享回调
 */
public class WXEntryActivity extends AbsWXCallbackActivity{

	public void test(){
		
	}
}
