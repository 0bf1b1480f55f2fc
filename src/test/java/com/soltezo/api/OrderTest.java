/*
 * Checks how Order validates its field map for each PayWay and what JSON it builds. Order
 * validation returns an OrderInfoRegex with a success flag or a message for a failed field. The
 * maps are filled with "v-" plus each key, so every value is non-blank and can be traced in the
 * output. build() is parsed with fastjson and checked for app ids from SdkServer and for both
 * payment blocks.
 */
package com.soltezo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.soltezo.api.entity.Order;
import com.soltezo.api.entity.OrderInfoRegex;
import com.soltezo.support.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import example.paymentsdk.server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    @Before
    public void init() throws Exception {
        // Order.build reads app ids that initialisation stores, so the SDK is set up against the
        // test server before each test.
        SdkTestSupport.initSdk();
    }

    /**
     * Fourteen wallet keys, each mapped to "v-" followed by the key, for example MER_ID to
     * "v-MER_ID".
     */
    static Map<String, Object> walletOrder() {
        Map<String, Object> m = new HashMap<>();
        String[] keys = {"THIRD_OPEN_ID", "PROD_TYPE", "PHONE_NO", "MER_ID", "MER_NAME", "ORDER_ID", "TRAN_AMT",
                "PAYEE_ACCT", "PAYEE_NAME", "ACCT_NATURE", "DOCUMENT_TYPE", "DOCUMENT_ID", "REALTIME_FLAG", "CHECK_OPTION"};
        for (String k : keys) {
            m.put(k, "v-" + k);
        }
        return m;
    }

    /**
     * Seven WeChat keys; MER_ID, PROD_TYPE and TRAN_AMT are also wallet keys, so putAll gives the
     * same values either way.
     */
    static Map<String, Object> wechatOrder() {
        Map<String, Object> m = new HashMap<>();
        for (String k : new String[]{"MER_ID", "PROD_TYPE", "APPID", "MER_ORDER_ID", "BODY", "TRAN_AMT", "USER_IP"}) {
            m.put(k, "v-" + k);
        }
        return m;
    }

    private static String regexMessage(Map<String, Object> map, PayWay way) {
        OrderInfoRegex r = new Order(map, way).regex();
        // Reduces the outcome to "ok" or the message, so a test can compare the result with a
        // single string.
        return r.isSuccess() ? "ok" : r.getReturnMsg();
    }

    @Test
    public void walletCheckNamesFirstMissingOrBlankField() {
        assertEquals("ok", regexMessage(walletOrder(), PayWay.WALLET));
        Map<String, Object> missing = walletOrder();
        // Both fields are removed but only one message comes back, so the check stops at the first
        // failed field in its own order.
        missing.remove("MER_ID");
        missing.remove("TRAN_AMT");
        assertEquals("商户号为空", regexMessage(missing, PayWay.WALLET));
        Map<String, Object> blank = walletOrder();
        // Whitespace alone fails the same way a missing key does.
        blank.put("PHONE_NO", "  ");
        assertEquals("手机号为空", regexMessage(blank, PayWay.WALLET));
    }

    @Test
    public void wechatCheckNamesFirstMissingField() {
        assertEquals("ok", regexMessage(wechatOrder(), PayWay.WECHAT));
        Map<String, Object> missing = wechatOrder();
        missing.remove("USER_IP");
        assertEquals("终端IP为空", regexMessage(missing, PayWay.WECHAT));
    }

    @Test
    public void allChecksWalletThenWechat() {
        Map<String, Object> both = walletOrder();
        both.putAll(wechatOrder());
        assertEquals("ok", regexMessage(both, PayWay.ALL));
        // Removing a WeChat field gives the WeChat message.
        both.remove("BODY");
        assertEquals("商品描述为空", regexMessage(both, PayWay.ALL));
        // Once a wallet field is also missing, the wallet message wins, which shows that ALL runs
        // the wallet checks before the WeChat checks.
        both.remove("CHECK_OPTION");
        assertEquals("校验标志为空", regexMessage(both, PayWay.ALL));
        // The one-argument constructor does not accept a map that holds only wallet fields.
        assertFalse(new Order(walletOrder()).regex().isSuccess());
    }

    @Test
    public void buildCarriesIdsAndBothPaymentBlocks() {
        Map<String, Object> both = walletOrder();
        both.putAll(wechatOrder());
        // Validation runs with WALLET, yet the built JSON below still carries a WeChat block and a
        // wallet block.
        Order order = new Order(both, PayWay.WALLET);
        assertTrue(order.regex().isSuccess());
        JSONObject json = JSON.parseObject(order.build());
        assertEquals(SdkServer.app("appId"), json.getString("THIRD_ID"));
        assertFalse(json.getString("EQMTIP").isEmpty());
        assertEquals("1", json.getString("DISPLAY_PHONE"));
        assertEquals("0", json.getString("PAY_TYPE"));
        // The JSON key "appId" holds the app key, while THIRD_ID holds the app id.
        assertEquals(SdkServer.app("appKey"), json.getString("appId"));
        JSONArray methods = json.getJSONArray("PAYMENT_METHOD");
        // The WeChat block is at index 0 and the wallet block at index 1.
        JSONObject wechat = methods.getJSONObject(0).getJSONObject("wechatPayment");
        JSONObject wallet = methods.getJSONObject(1).getJSONObject("walletPayment");
        assertEquals("v-APPID", wechat.getString("APPID"));
        // NONCE_STR is not taken from the map; it is a 32-character value the build step makes.
        assertEquals(32, wechat.getString("NONCE_STR").length());
        assertEquals("v-PAYEE_ACCT", wallet.getString("PAYEE_ACCT"));
        assertEquals("CNY", wallet.getString("CCY"));
    }
}
