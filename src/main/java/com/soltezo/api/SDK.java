package com.soltezo.api;

import android.content.Context;

import com.soltezo.config.SdkConfig;
import com.soltezo.settings.ApiConfig;
import com.soltezo.init.InitThread;
import com.soltezo.log.Logger2;
import com.soltezo.ui.h5.js.JsConfig;

/**
 * Description: Service for SDK initialization
 * <p>
 * SDK初始化服务
 */
public class SDK implements SDKInner {
    /**
     * Created lazily by instance(); every caller shares this one object.
     */
    private static SDKInner sdkInner;

    /**
     * 获取单例实例
     *
     * @return SDK单例对象
     */
    public static SDKInner instance() {
        // The lock is on SDKInner.class and guards both the null check and the assignment, so
        // concurrent first calls still create only one SDK.
        synchronized (SDKInner.class) {
            if (sdkInner == null) {
                sdkInner = new SDK();
            }
        }
        return sdkInner;
    }

    /**
     * 获取SDK当前版本号
     *
     * @return 当前SDK的版本号。
     */
    @Override
    public String getSdkVersion() {
        return ApiConfig.version;
    }

    /**
     * 初始化SDK
     *
     * @param appId     应用标识
     * @param appSecret 密钥
     * @param appCode   应用标识码
     * @param appKey    应用key
     * @param listener  初始化监听
     */
    @Override
    public void initSDK(Context context, String appId, String appSecret, String appCode, String appKey, SDKInitListener listener) {
        // Delegates with an empty merchant id, so JsConfig.merchantId is overwritten with ""
        // rather than left at an earlier value.
        initSDK(context, appId, appSecret, appCode, appKey, listener, "");
    }


    /**
     * 初始化SDK
     *
     * @param appId      应用标识
     * @param appSecret  密钥
     * @param appCode    应用标识码
     * @param appKey     应用key
     * @param listener   初始化监听
     * @param merchantId 商户号
     */
    @Override
    public void initSDK(Context context, String appId, String appSecret, String appCode, String appKey, SDKInitListener listener, String merchantId) {
        // Config is stored before the worker thread starts, so the thread sees these values;
        // initSDK returns at once and the result comes later through the listener.
        JsConfig.merchantId = merchantId;
        SdkConfig.init(context, appKey, appId, appSecret, appCode);
        // 1: 初始化
        new InitThread(listener, 1).start();
    }

    /**
     * 刷新token。
     */
    @Override
    public void refreshToken() {
        // 2: 刷新token
        new InitThread(null, 2).start();
    }

    /**
     * 设置自定义的Crash处理器
     *
     * @param cashHandler Crash处理器
     */
    @Override
    public void setCashHandler(Thread.UncaughtExceptionHandler cashHandler) {
        // Passes the handler straight to SdkConfig; what happens on null depends on SdkConfig.
        SdkConfig.setUncaughtExceptionHandler(cashHandler);
    }

    /**
     * 设置加密类型
     *
     * @param encryptType 加密类型（枚举参数）
     */
    @Override
    public void setEncryptType(EncryptType encryptType) {
        SdkConfig.setEncryptType(encryptType);
    }

    /**
     * 设置签名类型
     *
     * @param signType 签名类型（枚举参数）可设置MD5/HMAC_SHA1。
     */
    @Override
    public void setSignType(SignType signType) {
        SdkConfig.setSignType(signType);
    }


    /**
     * 是否开启跟踪调试，开启之后打印log信息。
     *
     * @param enabled true is enable/false is not enable
     */
    @Override
    public void setTLSDKDebug(boolean enabled) {
        // A static flag, so it switches logging for the whole process, not just this instance.
        Logger2.debugEnabled = enabled;
    }
}
