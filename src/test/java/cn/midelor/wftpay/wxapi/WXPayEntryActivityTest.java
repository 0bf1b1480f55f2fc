/*
 * Robolectric tests for how WXPayEntryActivity handles pay responses. Setup starts a web app on a
 * host activity, keeps its main WebView as the pay page, and then builds the entry activity. The
 * tests drive onResp with fake BaseResp objects and check whether the activity finishes and what
 * the pay page last loaded. A success posts a script call to the page, a cancel (-2) closes
 * without touching the page, and any other response type leaves the activity open.
 */
package cn.midelor.wftpay.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.zzyx.zxw.t.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.feature.internal.sdk.SDK;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    private WebView payPage;
    private WXPayEntryActivity activity;

    @Before
    public void openPayPage() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Loads the page from app assets. The event lambda and the splash callbacks only return
        // null, since only the root WebView is needed.
        IApp app = SDK.startWebApp(host, "/apps/pay", "{url:'file:///android_asset/apps/Pay.html'}",
                (type, args) -> null, new IOnCreateSplashView() {
                    @Override
                    public Object onCreateSplash(android.content.Context context) {
                        return null;
                    }

                    @Override
                    public void onCloseSplash() {
                    }
                });
        payPage = (WebView) app.obtainWebAppRootView().obtainMainView();
        activity = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
    }

    /**
     * The anonymous subclass overrides only getType, so one helper fakes any response type with
     * any errCode.
     */
    private static BaseResp resp(final int type, int errCode) {
        BaseResp resp = new BaseResp() {
            @Override
            public int getType() {
                return type;
            }
        };
        resp.errCode = errCode;
        return resp;
    }

    @Test
    public void showsPayResultsAndFinishButtonToasts() {
        Button finish = activity.findViewById(R.id.pay_finsh);
        assertEquals("完成", finish.getText().toString());
        finish.performClick();
        assertEquals("支付完成", ShadowToast.getTextOfLatestToast());
        // The finish button only shows a toast; it does not close the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void paidResponseTellsThePayPageAndCloses() {
        activity.onResp(resp(ConstantsAPI.COMMAND_PAY_BY_WX, 0));
        // Runs pending main-looper tasks, so a posted page update has been applied before the last
        // URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:invokeJsFromJava('支付成功')", shadowOf(payPage).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledPayClosesWithoutTellingThePage() {
        activity.onResp(resp(ConstantsAPI.COMMAND_PAY_BY_WX, -2));
        assertTrue(activity.isFinishing());
        // A null last URL means the page was not told anything.
        assertEquals(null, shadowOf(payPage).getLastLoadedUrl());
    }

    @Test
    public void otherResponseTypeLeavesItOpen() {
        // A type other than the pay command is ignored even when errCode is 0.
        activity.onResp(resp(1, 0));
        assertFalse(activity.isFinishing());
    }
}
