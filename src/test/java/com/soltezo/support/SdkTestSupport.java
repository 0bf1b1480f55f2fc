package com.soltezo.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.soltezo.api.SDK;
import com.soltezo.api.SDKInitListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import example.paymentsdk.server.SdkServer;

/** Starts the SDK server stand-in and initialises the SDK against it, as a merchant does. */
public class SdkTestSupport {

    public static SdkServer server() throws Exception {
        return SdkServer.start();
    }

    /** initSDK with the given app key; returns "onSuccess" or "onFailed code msg". */
    public static String initSdk(String appKey) throws Exception {
        return initSdk(SdkServer.app("appCode"), appKey, null);
    }

    /** initSDK as a merchant calls it, the seven-argument form when a merchant id is given. */
    public static String initSdk(String appCode, String appKey, String merchantId) throws Exception {
        server();
        // The listener may be called on another thread; outcome is written before countDown, so
        // reading it after await sees the value.
        final CountDownLatch done = new CountDownLatch(1);
        final String[] outcome = new String[1];
        SDKInitListener listener = new SDKInitListener() {
                    @Override
                    public void onSuccess() {
                        outcome[0] = "onSuccess";
                        done.countDown();
                    }

                    @Override
                    public void onFailed(String errorCode, String errorMessage) {
                        outcome[0] = "onFailed " + errorCode + " " + errorMessage;
                        done.countDown();
                    }
                };
        // Without a merchant id the six-argument initSDK is used.
        if (merchantId == null) {
            SDK.instance().initSDK(RuntimeEnvironment.getApplication(), SdkServer.app("appId"), SdkServer.app("appSecret"),
                    appCode, appKey, listener);
        } else {
            SDK.instance().initSDK(RuntimeEnvironment.getApplication(), SdkServer.app("appId"), SdkServer.app("appSecret"),
                    appCode, appKey, listener, merchantId);
        }
        // Fails if neither callback comes within 60 s.
        assertTrue("initSDK answered", done.await(60, TimeUnit.SECONDS));
        return outcome[0];
    }

    public static void initSdk() throws Exception {
        assertEquals("onSuccess", initSdk(SdkServer.app("appKey")));
    }

    /** Runs the main looper until the condition holds, for replies that worker threads post. */
    public static void idleUntil(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Fails with the awaited name after 60 s. Each pass sleeps, then runs all due main-looper
        // work that worker threads posted.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
