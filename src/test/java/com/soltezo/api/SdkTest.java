/*
 * Tests the SDK singleton against the SdkServer test server: initialisation results and stored
 * tokens, token refresh, business calls with each sign type, refusals with no token or a bad
 * token, the crash handler and the debug log switch. Settings on SDK.instance() outlive each test,
 * so the @After method puts the sign type, debug flag and crash handler back. routineCall sends a
 * business request through HttpRequestClient and runs the main looper until the handler receives
 * the reply map.
 */
package com.soltezo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soltezo.crypto.RsaCipher;
import com.soltezo.init.SessionStore;
import com.soltezo.network.HttpRequestClient;
import com.soltezo.support.SdkTestSupport;
import com.soltezo.ui.h5.js.JsConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import example.paymentsdk.server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    @After
    public void restoreSettings() {
        // These settings live on the singleton and would leak into later tests if left changed.
        SDK.instance().setSignType(SignType.MD5);
        SDK.instance().setTLSDKDebug(false);
        SDK.instance().setCashHandler(null);
    }

    @Test
    public void initSdkKeepsTokensAndCallsOnSuccess() throws Exception {
        // The tokens are cleared first, so the 32-character values checked below must come from
        // this initialisation.
        SessionStore.getInstance().setToken(null);
        SessionStore.getInstance().setAccessToken(null);
        String outcome = SdkTestSupport.initSdk(SdkServer.app("appKey"));
        System.out.println("initSDK: " + outcome);
        assertEquals("onSuccess", outcome);
        assertEquals(32, SessionStore.getInstance().getAccessToken().length());
        assertEquals(32, SessionStore.getInstance().getToken().length());
        assertEquals(32, SessionStore.getInstance().getWorkKey().length());
    }

    @Test
    public void initSdkWithMerchantIdKeepsIt() throws Exception {
        assertEquals("onSuccess", SdkTestSupport.initSdk(SdkServer.app("appCode"), SdkServer.app("appKey"), "M100200"));
        // With the seven-argument initSDK, the merchant id ends up in the static
        // JsConfig.merchantId.
        assertEquals("M100200", JsConfig.merchantId);
    }

    @Test
    public void refusedAppKeyReachesOnFailedWithServerCode() throws Exception {
        // An app key the server does not know reaches onFailed with the server's code and message.
        assertEquals("onFailed 100002 应用未注册", SdkTestSupport.initSdk("APPKEY-UNKNOWN"));
    }

    @Test
    public void wrongAppCodeFailsTheHandshake() throws Exception {
        // the server's own public key is not the app's handshake key
        assertEquals("onFailed 100001 会话密钥解密失败",
                SdkTestSupport.initSdk(com.soltezo.jni.JNI_pubKey.getPublicKeyFromS(), SdkServer.app("appKey"), null));
        // a key that cannot encrypt: no request goes out, and the RSA step says why
        assertEquals("onFailed 000001 请求json构建失败", SdkTestSupport.initSdk("not-a-key", SdkServer.app("appKey"), null));
        try {
            // new char[300] gives 300 '\0' characters, and replace turns them into 300 'k's;
            // RsaCipher refuses this plaintext with an IllegalArgumentException whose message
            // mentions RSA.
            new RsaCipher().encrypt(SdkServer.app("appCode"), new String(new char[300]).replace('\0', 'k'));
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("RSA"));
        }
    }

    @Test
    public void refreshTokenGetsNewTokens() throws Exception {
        SdkTestSupport.initSdk();
        final String before = SessionStore.getInstance().getToken();
        // refreshToken works on another thread, so the loop polls the stored token every 20 ms for
        // up to 60 s of real time.
        SDK.instance().refreshToken();
        long end = System.currentTimeMillis() + 60000;
        while (before.equals(SessionStore.getInstance().getToken()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotEquals(before, SessionStore.getInstance().getToken());
        // A routine call with the refreshed token must still pass the server's check.
        assertEquals(routineCall("MD5").get("returnCode"), "000000");
    }

    /** A business call through HttpRequestClient, as the H5 page's routine requests go. */
    private Map<?, ?> routineCall(String marker) throws Exception {
        // The handler runs on the main looper, which only moves when idleUntil pumps it, so the
        // reply is read from this reference after that.
        final AtomicReference<Map<?, ?>> reply = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply.set((Map<?, ?>) msg.obj);
            }
        };
        Map<String, Object> params = new HashMap<>();
        // The marker is sent as ACCT_NO; the HMAC test reads it back from the reply.
        params.put("ACCT_NO", marker);
        HttpRequestClient.getInstance().requestAsync("checkAcctInfo", params, handler);
        SdkTestSupport.idleUntil("reply", () -> reply.get() != null);
        return reply.get();
    }

    @Test
    public void hmacSignedBusinessCallPassesServerCheck() throws Exception {
        SdkTestSupport.initSdk();
        SDK.instance().setSignType(SignType.HMAC_SHA1);
        // With HMAC_SHA1 set, Encoder.encode gives 40 characters.
        assertEquals(40, com.soltezo.crypto.encoding.Encoder.encode("a=b").length());
        Map<?, ?> reply = routineCall("HMAC");
        assertEquals("000000", reply.get("returnCode"));
        assertEquals("HMAC", reply.get("ACCT_NO"));
    }

    @Test
    public void businessCallWithoutTokenIsNotSent() throws Exception {
        SdkTestSupport.initSdk();
        SessionStore.getInstance().setAccessToken(null);
        // With no access token, the client answers 000001 without sending the request.
        assertEquals("000001", routineCall("none").get("returnCode"));
        SessionStore.getInstance().setAccessToken("not-a-token");
        // A token the server does not know comes back as server code 100004.
        assertEquals("100004", routineCall("bad").get("returnCode"));
    }

    @Test
    public void uncaughtExceptionReachesCashHandlerAndIsLogged() throws Exception {
        SdkTestSupport.initSdk();
        SDK.instance().setTLSDKDebug(true);
        final AtomicReference<Throwable> caught = new AtomicReference<>();
        // The crash handler stores whatever reaches it, so the test can check that it is the same
        // exception object.
        SDK.instance().setCashHandler((t, e) -> caught.set(e));
        IllegalStateException boom = new IllegalStateException("boom");
        Thread worker = new Thread(() -> {
            throw boom;
        });
        worker.start();
        // The uncaught-exception handler runs on the worker thread before it ends, so after join
        // the handler has already run.
        worker.join();
        assertSame(boom, caught.get());
        long end = System.currentTimeMillis() + 10000;
        // The ERROR log under tag "b" may be written later, so this polls for up to 10 s.
        while (System.currentTimeMillis() < end && ShadowLog.getLogsForTag("b").stream()
                .noneMatch(l -> l.type == Log.ERROR && l.msg.contains("boom"))) {
            Thread.sleep(20);
        }
        assertTrue(ShadowLog.getLogsForTag("b").stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("boom")));
    }

    @Test
    public void debugSwitchTurnsLoggingOnAndOff() throws Exception {
        SDK.instance().setTLSDKDebug(false);
        // Logs are cleared first so that "init success" lines from earlier initialisations cannot
        // count.
        ShadowLog.clear();
        SdkTestSupport.initSdk();
        // While debug is off, initialisation writes no "init success" line under InitThread; after
        // it is turned on, the next initialisation does.
        assertFalse(ShadowLog.getLogsForTag("InitThread").stream().anyMatch(l -> l.msg.contains("init success")));
        SDK.instance().setTLSDKDebug(true);
        SdkTestSupport.initSdk();
        assertTrue(ShadowLog.getLogsForTag("InitThread").stream().anyMatch(l -> l.msg.contains("init success")));
    }
}
