/*
 * Runs PayUtil.pay and PayUtil.wallet end to end: each call either starts the H5 activity, which
 * H5Page opens, or refuses at once through the merchant callback. Tests drive the page's
 * CloudObject bridge as its JavaScript would, and H5Page.awaitJs waits for the javascript: URL
 * that answers. The server can be told to mark the next order paid, and reply status F or S plus
 * CloudObject's static pay state decide what the merchant gets when the wallet closes. The shared
 * result field holds the last PayResult given to the merchant callback.
 */
package com.soltezo.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.soltezo.api.PayWay;
import com.soltezo.api.entity.Order;
import com.soltezo.api.entity.PayResult;
import com.soltezo.init.SessionStore;
import com.soltezo.support.H5Page;
import com.soltezo.support.SdkTestSupport;
import com.soltezo.ui.activity.PayActivity;
import com.soltezo.ui.activity.WalletActivity;
import com.soltezo.ui.h5.js.CloudObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import example.paymentsdk.server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class PayUtilTest {
    /**
     * Set by the merchant callback in pay; assertRefused clears it after each check.
     */
    private final AtomicReference<PayResult> result = new AtomicReference<>();

    @Before
    public void init() throws Exception {
        SdkTestSupport.initSdk();
    }

    private static Order order(PayWay way) {
        Map<String, Object> m = new HashMap<>();
        // All eighteen wallet and WeChat fields, so the order passes the checks for WALLET, WECHAT
        // or ALL.
        for (String k : new String[]{"THIRD_OPEN_ID", "PROD_TYPE", "PHONE_NO", "MER_ID", "MER_NAME", "ORDER_ID", "TRAN_AMT",
                "PAYEE_ACCT", "PAYEE_NAME", "ACCT_NATURE", "DOCUMENT_TYPE", "DOCUMENT_ID", "REALTIME_FLAG", "CHECK_OPTION",
                "APPID", "MER_ORDER_ID", "BODY", "USER_IP"}) {
            m.put(k, "v-" + k);
        }
        return new Order(m, way);
    }

    private H5Page pay(PayWay way) {
        // The callback stores each PayResult in result; H5Page then takes the activity the pay
        // call started, which must be PayActivity.
        PayUtil.pay(RuntimeEnvironment.getApplication(), "CUST01", "13800000000", order(way), result::set);
        return new H5Page(PayActivity.class);
    }

    @Test
    public void walletPayUnpaidThenPaidReachesMerchantOnClose() throws Exception {
        H5Page page = pay(PayWay.WALLET);
        JSONObject info = JSON.parseObject(page.bridge.getThirdInfo("pay"));
        // The page gets the built order JSON, with the wallet block at index 1 carrying the
        // merchant's ORDER_ID.
        assertEquals("v-ORDER_ID", info.getJSONArray("PAYMENT_METHOD").getJSONObject(1).getJSONObject("walletPayment").getString("ORDER_ID"));

        page.bridge.httpReq("{\"api\":\"/api/walletPay\",\"data\":{\"ORDER_ID\":\"v-ORDER_ID\"}}");
        // The order is not paid yet, so the reply has RET_STATUS F, and CloudObject keeps
        // PAY_FAILED along with the server's message.
        assertTrue(page.awaitJs("onSDKSuccess").contains("\"RET_STATUS\":\"F\""));
        assertEquals(PayUtil.PAY_FAILED, CloudObject.getPayState());
        assertEquals("订单未支付", CloudObject.getPayErrorMsg());

        SdkTestSupport.server().payNextOrder();
        // Resets the last loaded URL, so awaitJs cannot match the earlier onSDKSuccess call.
        page.webView.loadUrl("about:blank");
        page.bridge.httpReq("{\"api\":\"/api/cardPay\",\"data\":{\"ORDER_ID\":\"v-ORDER_ID\"}}");
        assertTrue(page.awaitJs("onSDKSuccess").contains("\"RET_STATUS\":\"S\""));

        page.bridge.closeSrcbWallet();
        // Closing the wallet reports the latest outcome, PAY_SUCCESS from the second call, and
        // finishes the activity.
        assertEquals(PayUtil.PAY_SUCCESS, result.get().getPayState());
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void failedPayCallTellsThePageAndKeepsTheMessage() throws Exception {
        H5Page page = pay(PayWay.WALLET);
        page.bridge.getThirdInfo("pay");
        SessionStore.getInstance().setAccessToken("expired");
        // The expired token makes the call fail; after closing, the merchant gets PAY_FAILED with
        // the server's message about the token.
        page.bridge.httpReq("{\"api\":\"walletPay\",\"data\":{}}");
        page.awaitJs("onSDKFailed");
        page.bridge.closeSrcbWallet();
        assertEquals(PayUtil.PAY_FAILED, result.get().getPayState());
        assertEquals("访问令牌无效", result.get().getMsg());
    }

    @Test
    public void wechatAppPayHandsPayInfoToWeChat() throws Exception {
        H5Page page = pay(PayWay.WECHAT);
        SdkTestSupport.server().payNextOrder();
        page.bridge.httpReq("{\"api\":\"/api/wechatAppPay\",\"data\":{\"APPID\":\"wx-app-1\"}}");
        final AtomicReference<BaseReq> sent = new AtomicReference<>();
        // The request above is answered only when the main looper runs inside awaitJs, so the
        // bridge's WeChat API can still be replaced here before it is used.
        Field api = page.bridge.getClass().getDeclaredField("wxApi");
        api.setAccessible(true);
        assertTrue(api.get(page.bridge) instanceof IWXAPI);
        // Proxy for IWXAPI: sendReq records the request and returns true; other methods return
        // false if they return boolean and null otherwise.
        api.set(page.bridge, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.set((BaseReq) args[0]);
                        return true;
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        // Cuts the wrapper "javascript:onSDKSuccess(" and the final ")" to get the reply JSON.
        JSONObject reply = JSON.parseObject(page.awaitJs("onSDKSuccess").replaceAll("^javascript:onSDKSuccess\\((.*)\\)$", "$1"));
        JSONObject payInfo = JSON.parseObject(reply.getString("PAY_INFO"));
        PayReq req = (PayReq) sent.get();
        // appId comes from the request's APPID, while the other PayReq fields copy PAY_INFO;
        // packageValue is the fixed "Sign=WXPay".
        assertEquals("wx-app-1", req.appId);
        assertEquals(payInfo.getString("prepayid"), req.prepayId);
        assertEquals(payInfo.getString("partnerid"), req.partnerId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals(payInfo.getString("noncestr"), req.nonceStr);
        assertEquals(payInfo.getString("timestamp"), req.timeStamp);
        assertEquals(payInfo.getString("sign"), req.sign);
    }

    @Test
    public void wechatAppPayFromTheWalletPageStillReachesTheServer() throws Exception {
        PayUtil.wallet(RuntimeEnvironment.getApplication(), "CUST02", "", "P01");
        H5Page page = new H5Page(WalletActivity.class);
        page.bridge.httpReq("{\"api\":\"/api/wechatAppPay\",\"data\":{\"APPID\":\"wx-app-1\"}}");
        // The wallet page has no pay order, yet the request still reaches the server, which
        // answers with RET_STATUS F.
        assertTrue(page.awaitJs("onSDKSuccess").contains("\"RET_STATUS\":\"F\""));
    }

    @Test
    public void walletPageGetsThirdInfoAndRoutineReplies() throws Exception {
        PayUtil.wallet(RuntimeEnvironment.getApplication(), "CUST02", "", "P01");
        H5Page page = new H5Page(WalletActivity.class);
        JSONObject info = JSON.parseObject(page.bridge.getThirdInfo("wallet"));
        // For the wallet page, the third-party info carries the app id, the customer id and the
        // product type given to wallet, with DISPLAY_PHONE "1".
        assertEquals(SdkServer.app("appId"), info.getString("THIRD_ID"));
        assertEquals("CUST02", info.getString("THIRD_OPEN_ID"));
        assertEquals("P01", info.getString("PROD_TYPE"));
        assertEquals("1", info.getString("DISPLAY_PHONE"));

        page.bridge.httpReq("{\"api\":\"/api/sendSmsCode\",\"data\":{\"PHONE_NO\":\"13900000000\"}}");
        assertTrue(page.awaitJs("onSDKSuccess").contains("\"PHONE_NO\":\"13900000000\""));
        SessionStore.getInstance().setAccessToken("expired");
        page.bridge.httpReq("{\"api\":\"/api/sendSmsCode\",\"data\":{}}");
        // The expired token turns the same call into onSDKFailed carrying server code 100004.
        assertTrue(page.awaitJs("onSDKFailed").contains("100004"));
    }

    @Test
    public void parallelRequestsFromThePageEachGetTheirOwnAnswer() throws Exception {
        PayUtil.wallet(RuntimeEnvironment.getApplication(), "CUST02", "", "P01");
        H5Page page = new H5Page(WalletActivity.class);
        page.bridge.getThirdInfo("wallet");
        String[] apis = {"checkAcctInfo", "createAcct", "queryBalance", "sendSmsCode"};
        for (String api : apis) {
            // All four requests are sent before the looper runs, so their replies may come back in
            // any order.
            page.bridge.httpReq("{\"api\":\"/api/" + api + "\",\"data\":{\"SEQ\":\"" + api + "\"}}");
        }
        List<String> replies = new ArrayList<>();
        long end = System.currentTimeMillis() + 60000;
        while (replies.size() < apis.length && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Before each main-looper task runs, the last URL is reset to about:blank, so any
            // javascript: URL found afterwards came from that task and one reply is not counted
            // twice.
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                page.webView.loadUrl("about:blank");
                shadowOf(Looper.getMainLooper()).runOneTask();
                if (page.lastUrl().startsWith("javascript:")) {
                    replies.add(page.lastUrl());
                }
            }
        }
        assertEquals(apis.length, replies.size());
        for (String api : apis) {
            assertTrue(replies.toString(), replies.stream().anyMatch(
                    reply -> reply.startsWith("javascript:onSDKSuccess(") && reply.contains("\"SEQ\":\"" + api + "\"")));
        }
    }

    private void assertRefused(String msg) {
        assertEquals(PayUtil.PAY_FAILED, result.get().getPayState());
        assertEquals(msg, result.get().getMsg());
        // Clearing the result means the next check needs a new callback.
        result.set(null);
    }

    @Test
    public void refusedPayStartsNoActivityAndTellsTheMerchant() {
        // A blank customer id is refused at once through the callback, without running the looper.
        PayUtil.pay(RuntimeEnvironment.getApplication(), "", "138", order(PayWay.WALLET), result::set);
        assertRefused("客户ID信息无效");
        Order missing = order(PayWay.WALLET);
        missing.getOrderMap().remove("ORDER_ID");
        PayUtil.pay(RuntimeEnvironment.getApplication(), "CUST01", "138", missing, result::set);
        assertRefused("商户订单号为空");
        // Wallet with an empty product type; the check below shows it started no activity.
        PayUtil.wallet(RuntimeEnvironment.getApplication(), "CUST01", "138", "");
        // Without a session token, pay refuses even a valid order.
        SessionStore.getInstance().setToken(null);
        PayUtil.pay(RuntimeEnvironment.getApplication(), "CUST01", "138", order(PayWay.WALLET), result::set);
        assertRefused("token非法");
        PayUtil.wallet(RuntimeEnvironment.getApplication(), "CUST01", "138", "P01");
        // getNextStartedActivity returns null here, so none of the five calls above started an
        // activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
