package com.soltezo.api;

/**
 * Description: Initialize the SDK callback listener
 */
public interface SDKInitListener {

    /**
     * SDK初始化成功回调该方法
     */
    void onSuccess();

    /**
     * SDK初始化失败回调该方法
     *
     * @param errorCode    错误码
     * @param errorMessage 错误信息
     */
    void onFailed(String errorCode, String errorMessage);
}
