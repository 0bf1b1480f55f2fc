package com.soltezo.api;

import android.content.Context;

/**
 * Description: SDK接口
 */
public interface SDKInner {

    /**
     * 获取SDK当前版本号
     *
     * @return 当前SDK的版本号。
     */
    String getSdkVersion();

    /**
     * 初始化SDK
     *
     * @param appId     应用标识
     * @param appSecret 密钥
     * @param appCode   应用标识码
     * @param appKey    应用key
     * @param listener  初始化监听
     */
    void initSDK(Context context, String appId, String appSecret, String appCode, String appKey, SDKInitListener listener);

    /**
     * 初始化SDK
     *
     * @param appId     应用标识
     * @param appSecret 密钥
     * @param appCode   应用标识码
     * @param appKey    应用key
     * @param listener  初始化监听
     * @param mercId    商户号
     */
    void initSDK(Context context, String appId, String appSecret, String appCode, String appKey, SDKInitListener listener, String mercId);

    /**
     * 刷新token。
     */
    void refreshToken();

    /**
     * Installs a custom uncaught-exception handler; the name spells it "cash".
     */
    void setCashHandler(Thread.UncaughtExceptionHandler cashHandler);

    void setEncryptType(EncryptType encryptType);

    /**
     * Chooses how requests are signed; see SignType.
     */
    void setSignType(SignType signType);

    /**
     * 是否开启跟踪调试，开启之后打印log信息。
     *
     * @param enabled true is enable/false is not enable
     */
    void setTLSDKDebug(boolean enabled);
}
