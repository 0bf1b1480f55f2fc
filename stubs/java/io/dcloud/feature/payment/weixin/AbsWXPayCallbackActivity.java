/*
 * Stand-in for the web-app core (not available here): only the members this app calls.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/** Base of the WeChat pay result page; it only logs what it is handed. */
public class AbsWXPayCallbackActivity extends Activity {

    public void onReq(BaseReq req) {
        Log.d("WXPayCallback", "onReq type=" + req.getType());
    }

    public void onResp(BaseResp resp) {
        Log.d("WXPayCallback", "onResp type=" + resp.getType() + " errCode=" + resp.errCode);
    }
}
