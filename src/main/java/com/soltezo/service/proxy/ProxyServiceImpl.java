/*
 * Sends the given parameters through the shared TokenRequestBusiness to the ocrIdentify path under
 * the configured base URL and returns the response map.
 */
package com.soltezo.service.proxy;

import com.soltezo.business.TokenRequestBusiness;
import com.soltezo.settings.ApiConfig;

import java.util.Map;

/**
 * 代理服务：身份证图片上传识别
 */
public class ProxyServiceImpl {
    private static final ProxyServiceImpl instance = new ProxyServiceImpl();

    public static ProxyServiceImpl getInstance() {
        return instance;
    }

    /**
     * 将参数经 TokenRequestBusiness 发送到 ocrIdentify，返回结果
     */
    public Map<String, Object> execute(Map<String, Object> params) {
        TokenRequestBusiness business = TokenRequestBusiness.getInstance();
        // Holds the business instance's lock across both prepareParams and execute, so another
        // caller that locks the same instance cannot run its own prepare and execute between these
        // two calls.
        synchronized (business) {
            return business.prepareParams(params).execute(ApiConfig.getBaseUrl() + "ocrIdentify");
        }
    }
}
