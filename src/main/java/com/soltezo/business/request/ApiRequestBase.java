/*
 * Base for requests that post a string body and then check the response in three steps a subclass
 * supplies: parsing the response, checking authorization and building the result.
 */
package com.soltezo.business.request;

import com.soltezo.api.entity.ParamsCheckResult;
import com.soltezo.network.HttpRequestClient;
import com.soltezo.network.ResponseAttr;

import java.util.Map;

public abstract class ApiRequestBase {

    /**
     * 分析请求响应参数
     */
    public abstract ParamsCheckResult checkParams(String response);

    /**
     * 验证权限
     */
    public abstract ParamsCheckResult checkAuth();

    /**
     * 构建返回
     */
    public abstract Map<String, Object> buildResult();

    /**
     * 执行请求并获取返回
     * @param url https|http
     * @param params 请求参数
     */
    protected ResponseAttr request(String url, String params) {
        ResponseAttr responseAttr;
        if (url.startsWith("https")) {
            responseAttr = HttpRequestClient.getInstance().postHttps(url, params);
        } else {
            responseAttr = HttpRequestClient.getInstance().postHttp(url, params);
        }
        return responseAttr;
    }
}
