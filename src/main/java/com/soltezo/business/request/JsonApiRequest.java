/*
 * Runs a request as a fixed pipeline: build the JSON body, post it, then check transport, response
 * parameters and authorization in that order. It stops at the first failure with a
 * returnMsg/returnCode error map, and otherwise returns the subclass's built result.
 */
package com.soltezo.business.request;

import com.alibaba.fastjson.JSON;
import com.soltezo.api.entity.ParamsCheckResult;
import com.soltezo.network.ResponseAttr;

import java.util.Map;

public abstract class JsonApiRequest extends ApiRequestBase {

    /**
     * 读取请求参数json
     */
    public abstract String getRequestJson();

    /**
     * 执行请求
     */
    public Map<String, Object> execute(String url) {
        String params = getRequestJson();
        if (null == params) {
            return errorResult("请求json构建失败", "000001");
        }

        ResponseAttr responseAttr = request(url, params);

        if (!responseAttr.isSuccess()) {
            return errorResult(responseAttr.getResponseErrorMsg(), responseAttr.getResponseCode());
        }
        ParamsCheckResult ret = checkParams(responseAttr.getResponseBody());
        if (!ret.isSuccess()) {
            return errorResult(ret.getErrorMessage(), ret.getErrorCode());
        }

        // checkAuth and buildResult take no arguments and run only after checkParams has accepted
        // the body.
        ret = checkAuth();
        if (!ret.isSuccess()) {
            return errorResult(ret.getErrorMessage(), ret.getErrorCode());
        }

        return buildResult();
    }

    /**
     * 错误信息
     */
    public Map<String, Object> errorResult(String returnMsg, String returnCode) {
        // Each value is quoted through JSON.toJSONString, so quotes in a message cannot break the
        // object; String.valueOf turns null into "null", e.g. errorResult(null, "000001") gives
        // {"returnMsg":"null","returnCode":"000001"}.
        return JSON.parseObject("{\"returnMsg\":" + JSON.toJSONString(String.valueOf(returnMsg))
                        + ",\"returnCode\":" + JSON.toJSONString(String.valueOf(returnCode)) + "}",
                Map.class);
    }
}
