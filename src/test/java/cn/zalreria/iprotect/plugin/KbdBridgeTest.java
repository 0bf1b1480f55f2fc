/*
 * Robolectric tests for the KbdBridge that CloudWebView exposes to the wallet page. Setup
 * initialises the SDK, launches the wallet, builds the page, and takes the bridge object back out
 * of the WebView. Each test calls the bridge as page script would: create a keyboard by name,
 * configure it, open it, then tap the key page and check lengths, verify results, toasts,
 * vibration, state callbacks sent as javascript URLs, and the values read back. The last test
 * checks getCipherText on its own.
 */
package cn.zalreria.iprotect.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.soltezo.business.utils.PayUtil;
import com.soltezo.support.H5Page;
import com.soltezo.support.SdkTestSupport;
import com.soltezo.ui.activity.WalletActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KbdBridgeTest {
    private H5Page page;
    private KbdBridge bridge;

    @Before
    public void openPage() throws Exception {
        SdkTestSupport.initSdk();
        PayUtil.wallet(RuntimeEnvironment.getApplication(), "CUST04", "13800000000", "P01");
        page = new H5Page(WalletActivity.class);
        // This is the very instance CloudWebView registered, so calls made in the test reach the
        // same object page script would use.
        bridge = (KbdBridge) shadowOf(page.webView).getJavascriptInterface("KbdBridge");
    }

    /** Opens the keyboard page and gives its GL view a 300x400 surface, as its render thread would. */
    private Activity open(String key) {
        bridge.openKeyBoard(key);
        // openKeyBoard only records a start request; the keyboard page is then built here from
        // that recorded intent.
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(CKbdActivity.class.getName(), intent.getComponent().getClassName());
        Activity keyboard = Robolectric.buildActivity(CKbdActivity.class, intent).setup().get();
        new CKbdJniLib(key).onSurfaceChanged(300, 400, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return keyboard;
    }

    /** Taps the 4x3 key grid (1-9, delete, 0, done) at row and column. */
    private static void tap(Activity keyboard, int row, int col) {
        // The key view is the first child of the container with this id, and touches go through
        // dispatchTouchEvent as they would from a window.
        View view = ((ViewGroup) keyboard.findViewById(0x00010003)).getChildAt(0);
        // Centre of a 100-px cell: row 3, col 1 gives x=150, y=350.
        float x = col * 100 + 50;
        float y = row * 100 + 50;
        long now = SystemClock.uptimeMillis();
        // the press must be taken, or the window sends the key's release elsewhere
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageTypesIntoKeyboardAndReadsTheResult() {
        assertTrue(bridge.createKeyBoard("pwd"));
        // Together these limit input to 3..4 digits, with no random key order.
        bridge.setMaxLength("pwd", (short) 4);
        bridge.setMinLength("pwd", (short) 3);
        bridge.setAccepts("pwd", "[0-9]+");
        bridge.setKeyBoardRandom("pwd", false);
        bridge.setStateInterface("pwd", "onKbdState");
        Activity keyboard = open("pwd");
        // Each callback passes the keyboard name, the event, and the current length, which is 0 on
        // open.
        assertEquals("javascript:onKbdState('pwd','OpenInfo',0)", page.lastUrl());

        tap(keyboard, 0, 0);
        tap(keyboard, 0, 1);
        assertEquals("javascript:onKbdState('pwd','UpdateInfo',2)", page.lastUrl());
        // Two digits are below the minimum of 3, so verify does not yet give 0.
        assertEquals(1, bridge.verify("pwd"));
        // Adds 0, 9 and then 5 to the keyboard; with 1, 2, 0, 9 the length has reached 4, so the
        // fifth digit is refused with the max-length toast.
        tap(keyboard, 3, 1);
        tap(keyboard, 2, 2);
        tap(keyboard, 1, 1);
        assertEquals(4, bridge.getLength("pwd"));
        assertEquals("已达到最大输入长度", ShadowToast.getTextOfLatestToast());
        assertEquals(0, bridge.verify("pwd"));
        assertEquals('M', bridge.getComplexDegree("pwd"));
        // The value is 64 chars, never contains the typed digits, is the same for the same second
        // argument, changes when that argument changes, and differs from getPinValue.
        String value = bridge.getValue("pwd", "R1");
        assertEquals(64, value.length());
        assertFalse(value.contains("1209"));
        assertEquals(value, bridge.getValue("pwd", "R1"));
        assertNotEquals(value, bridge.getValue("pwd", "R2"));
        assertNotEquals(value, bridge.getPinValue("pwd", "R1"));

        // Done closes the page and CloseInfo reports the final length of 4; the input survives the
        // close and is only reset by destroyKeyBoard.
        tap(keyboard, 3, 2);
        assertTrue(keyboard.isFinishing());
        assertEquals("javascript:onKbdState('pwd','CloseInfo',4)", page.lastUrl());
        assertEquals(4, bridge.getLength("pwd"));
        bridge.destroyKeyBoard("pwd");
        assertEquals(0, bridge.getLength("pwd"));
    }

    @Test
    public void deleteKeyAndClearAndCloseFromPage() {
        bridge.createKeyBoard("pin");
        Activity keyboard = open("pin");
        // Adds two digits, then row 3, col 0 deletes one, leaving a length of 1.
        tap(keyboard, 0, 2);
        tap(keyboard, 1, 0);
        tap(keyboard, 3, 0);
        assertEquals(1, bridge.getLength("pin"));
        // (9,9) lies outside the 4x3 grid, so the length stays unchanged.
        tap(keyboard, 9, 9);
        assertEquals(1, bridge.getLength("pin"));
        bridge.clearKeyBoard("pin");
        assertEquals(0, bridge.getLength("pin"));
        bridge.closeKeyBoard("pin");
        // Closing from the page is posted, so the looper is drained before the finish check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keyboard.isFinishing());
    }

    @Test
    public void keyPressVibratesOnlyWhenThePageTurnedVibrationOn() {
        bridge.createKeyBoard("quiet");
        bridge.setVibrator("quiet", false);
        Activity keyboard = open("quiet");
        Vibrator vibrator = (Vibrator) keyboard.getSystemService(Context.VIBRATOR_SERVICE);
        tap(keyboard, 0, 0);
        // The shadow reports the last vibration duration; 0 means nothing has vibrated yet.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        bridge.createKeyBoard("buzz");
        bridge.setVibrator("buzz", true);
        keyboard = open("buzz");
        // A tap outside the grid presses no key, so there is still no vibration.
        tap(keyboard, 9, 9);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        tap(keyboard, 0, 0);
        // The first real key press on the buzz keyboard asks for 60 ms.
        assertEquals(60, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void finishModeOneKeepsTheKeyboardPageOpenOnTheFinishKey() {
        bridge.createKeyBoard("stay");
        bridge.setStateInterface("stay", "onKbdState");
        bridge.setFinishMode("stay", (short) 1);
        Activity keyboard = open("stay");
        tap(keyboard, 0, 0);
        tap(keyboard, 3, 2);
        // With finish mode 1 the done key still reports CloseInfo, with length 1, but the page
        // stays open.
        assertEquals("javascript:onKbdState('stay','CloseInfo',1)", page.lastUrl());
        assertFalse(keyboard.isFinishing());
    }

    @Test
    public void keyboardPageStartedInLandscapeFitsPortraitAfterRotation() {
        // The page is created under landscape qualifiers and then rotated to portrait through a
        // configuration change.
        RuntimeEnvironment.setQualifiers("land");
        bridge.createKeyBoard("turn");
        bridge.openKeyBoard("turn");
        ActivityController<CKbdActivity> controller = Robolectric.buildActivity(CKbdActivity.class,
                shadowOf(page.activity).getNextStartedActivity()).setup();
        RuntimeEnvironment.setQualifiers("port");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        View keys = ((ViewGroup) controller.get().findViewById(0x00010003)).getChildAt(0);
        assertEquals(320, keys.getWidth());
        // 320*4/10 is 128 in int arithmetic, and 128/0.5625f is 227.55, which the cast truncates
        // to 227.
        assertEquals((int) (320 * 4 / 10 / 0.5625f), keys.getHeight());
        // a release on the toolbar strip just above the keys leaves the keyboard open
        long now = SystemClock.uptimeMillis();
        controller.get().findViewById(0x00010001).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, ((View) keys.getParent()).getTop() - 2, 0));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void cipherTextComesFromItsInputs() {
        String cipher = bridge.getCipherText("123456", "salt", "iv", "challenge", "pinIv");
        // The cipher is 32 chars, hides the pin, is the same for equal inputs, changes with the
        // salt, and is null for an empty pin.
        assertEquals(32, cipher.length());
        assertFalse(cipher.contains("123456"));
        assertEquals(cipher, bridge.getCipherText("123456", "salt", "iv", "challenge", "pinIv"));
        assertNotEquals(cipher, bridge.getCipherText("123456", "salt2", "iv", "challenge", "pinIv"));
        assertNull(bridge.getCipherText("", "salt", "iv", "challenge", "pinIv"));
    }
}
