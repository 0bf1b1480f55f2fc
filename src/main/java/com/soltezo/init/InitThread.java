/*
 * Runs the SDK start-up handshake on its own thread. With type 1 it first fetches developer info
 * and keeps the returned developerNum in a static field. Every type then calls approveDev with
 * that number and SdkConfig.appKey, stores the two returned tokens in SessionStore, and reports to
 * the listener. Any type other than 1 relies on an earlier type 1 run having set developerNum,
 * since the field is static and shared by all instances.
 */
package com.soltezo.init;

import com.soltezo.api.SDKInitListener;
import com.soltezo.business.approve.DevApproveApi;
import com.soltezo.config.SdkConfig;
import com.soltezo.log.Logger2;

import java.util.Map;

/**
 * SDK初始化线程：1 握手并认证开发者，2 刷新token
 */
public class InitThread extends Thread {
    private static final String TAG = "InitThread";
    /**
     * Only this exact code counts as success; String.valueOf turns a missing returnCode into
     * "null", which fails the check.
     */
    private static final String SUCCESS = "000000";
    /** 握手得到的开发者编号，刷新token时再次认证使用 */
    private static String developerNum;

    private final SDKInitListener listener;
    private final int type;

    public InitThread(SDKInitListener listener, int type) {
        this.listener = listener;
        this.type = type;
    }

    @Override
    public void run() {
        if (type == 1) {
            Map<String, Object> devInfo = DevApproveApi.getInstance().fetchDevInfo();
            if (!SUCCESS.equals(String.valueOf(devInfo.get("returnCode")))) {
                failed(devInfo);
                return;
            }
            // A missing developerNum is stored as the text "null".
            developerNum = String.valueOf(devInfo.get("developerNum"));
        }
        Map<String, Object> approve = DevApproveApi.getInstance().approveDev(developerNum, SdkConfig.appKey);
        if (!SUCCESS.equals(String.valueOf(approve.get("returnCode")))) {
            failed(approve);
            return;
        }
        // Both tokens are stored before onSuccess, so the listener can already read them from
        // SessionStore.
        SessionStore.getInstance().setAccessToken(String.valueOf(approve.get("appAccessToken")));
        SessionStore.getInstance().setToken(String.valueOf(approve.get("token")));
        Logger2.debug(TAG, "init success, type=" + type);
        if (listener != null) {
            listener.onSuccess();
        }
    }

    private void failed(Map<String, Object> result) {
        Logger2.debug(TAG, "init failed:" + result.get("returnMsg"));
        if (listener != null) {
            // Listener callbacks run on this worker thread, not on the main thread.
            listener.onFailed(String.valueOf(result.get("returnCode")), String.valueOf(result.get("returnMsg")));
        }
    }
}
