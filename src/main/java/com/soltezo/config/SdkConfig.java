/*
 * Global static SDK settings. init stores the context and app credentials, starts the crash
 * handler with that context and turns on ApiConfig sandbox mode when appKey starts with
 * "sandbox-". The setters replace the sign type, the encrypt type (MD5 and AES by default) and the
 * stored uncaught-exception handler. getContext returns null until init has run.
 */
package com.soltezo.config;

import android.content.Context;

import com.soltezo.api.EncryptType;
import com.soltezo.api.SignType;
import com.soltezo.settings.ApiConfig;
import com.soltezo.device.StringUtils;
import com.soltezo.log.CrashHandler;

/**
 * SDK 基本信息配置
 */
public class SdkConfig {

	public static String appId;

	public static String appSecret;

	public static String appCode;
	public static String appKey;
	private static Context context;

	public static Context getContext() {
		return SdkConfig.context;
	}

	public static Thread.UncaughtExceptionHandler uncaughtHandler;

	/** 签名方式 */
	public static SignType signType = SignType.MD5;

	/**
	 * 加密方式
	 */
	public static EncryptType encryptType = EncryptType.AES;

	/**
	 * 初始化SDK配置
	 * 
	 * @param context
	 *            上下文
	 * @param appKey
	 *            应用KEY，以"sandbox-"开头时启用沙箱环境
	 * @param appId
	 *            应用id
	 * @param appSecret
	 *            应用密钥
	 * @param appCode
	 *            应用代码
	 */
	public static void init(Context context, String appKey, String appId,
			String appSecret, String appCode) {
		SdkConfig.context = context;
		SdkConfig.appId = appId;
		SdkConfig.appSecret = appSecret;
		SdkConfig.appCode = appCode;
		SdkConfig.appKey = appKey;
		// The context field is assigned first, so the crash handler receives the context passed to
		// this call.
		CrashHandler.getInstance().init(SdkConfig.context);
		// A key such as "sandbox-demo" turns sandbox mode on. Nothing here turns it off, so a
		// later init with a normal key keeps sandbox mode on.
		if (!StringUtils.isEmpty(appKey)) {
			if (appKey.startsWith("sandbox-")) {
				ApiConfig.sandbox = true;
			}
		}
	}

	/**
	 * 设置加密方式
	 * 
	 * @param e
	 */
	public static void setEncryptType(EncryptType e) {
		encryptType = e;
	}

	public static void setSignType(SignType t) {
		signType = t;
	}

	/** 未捕获的异常处理 */
	public static void setUncaughtExceptionHandler(
			Thread.UncaughtExceptionHandler handler) {
		// Only stores the handler; nothing in this class installs it on a thread.
		uncaughtHandler = handler;
	}
}
