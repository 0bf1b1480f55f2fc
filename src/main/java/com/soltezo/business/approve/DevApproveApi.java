/*
 * Lazily created singleton implementing ApproveApi by posting to two endpoints under ApiConfig's
 * base URL. Approval sends signed parameters through SignedRequestBusiness, while the info fetch
 * goes through HandshakeBusiness without parameters; both return that helper's result map
 * directly.
 */
package com.soltezo.business.approve;

import com.soltezo.settings.ApiConfig;
import com.soltezo.business.HandshakeBusiness;
import com.soltezo.business.SignedRequestBusiness;

import java.util.Map;

/**
 * 开发者认证 API
 */
public class DevApproveApi implements ApproveApi {

    private static ApproveApi instance;

    private DevApproveApi() {
    }

    public static ApproveApi getInstance() {
        if (instance == null) {
            synchronized (DevApproveApi.class) {
                if (null == instance) {
                    instance = new DevApproveApi();
                }
            }
        }

        return instance;
    }

    @Override
    public Map<String, Object> approveDev(String developerNum, String appKey) {
        // The endpoint name is appended with no separator, so the base URL must end with "/".
        return SignedRequestBusiness.getInstance().prepareParams(developerNum, appKey)
                .execute(ApiConfig.getBaseUrl() + "sdkApproveDev");
    }

    @Override
    public Map<String, Object> fetchDevInfo() {
        return HandshakeBusiness.getInstance().execute(ApiConfig.getBaseUrl() + "sdkFetchDevInfo");
    }
}
