/*
 * Contract for developer approval and fetching developer info, each returning a result map.
 */
package com.soltezo.business.approve;

import java.util.Map;

public interface ApproveApi {

    /**
     * 开发者认证
     */
    Map<String, Object> approveDev(String developerNum, String appKey);

    Map<String, Object> fetchDevInfo();
}
