/*
 * Robolectric tests for SecureEditText and its keyboard dialog. Focusing the field shows a
 * KeyboardDialog; its KeyboardGlView is found by walking the dialog's view tree, and taps go
 * straight to that view's onTouchEvent at key-cell centres once the native side has been given a
 * 300x400 surface. The first test checks masking, delete, the done key, and that the encrypted pin
 * is 16 bytes without the plain digits. The second checks that the page's own listeners still fire
 * and that the dialog hides once the field is gone.
 */
package cn.zalreria.iprotect.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.zalreria.iprotect.plugin.CKbdJniLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecureEditTextTest {

    /**
     * Depth-first search that returns the first KeyboardGlView found, or null if there is none.
     */
    private static KeyboardGlView find(View view) {
        if (view instanceof KeyboardGlView) {
            return (KeyboardGlView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                KeyboardGlView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(KeyboardGlView view, int row, int col) {
        long now = SystemClock.uptimeMillis();
        // Presses the centre of a 100-px cell: row 2, col 1 gives x=150, y=250.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, col * 100 + 50, row * 100 + 50, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, col * 100 + 50, row * 100 + 50, 0));
        // Drains the main looper so that any work posted by the key is done before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void focusShowsKeyboardKeysFillMaskDoneHidesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SecureEditText field = new SecureEditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof KeyboardDialog);
        assertTrue(dialog.isShowing());
        KeyboardGlView keys = find(dialog.getWindow().getDecorView());
        // Sets the 300x400 surface size the render thread would report, matching the 100-px cells
        // used by tap.
        new CKbdJniLib(keys.keyboardName).onSurfaceChanged(300, 400, 1);

        // The diagonal cells (0,0), (1,1) and (2,2) each add one digit, and each digit shows as
        // one *.
        tap(keys, 0, 0);
        tap(keys, 1, 1);
        tap(keys, 2, 2);
        assertEquals("***", field.getText().toString());
        // Row 3, col 0 deletes the last digit.
        tap(keys, 3, 0);
        assertEquals("**", field.getText().toString());
        // Row 3, col 2 is done: the dialog hides and the field keeps its two digits.
        tap(keys, 3, 2);
        assertFalse(dialog.isShowing());
        assertEquals(2, field.getLength());
        byte[] pin = field.getEncryptedPinCode();
        assertEquals(16, pin.length);
        // ISO-8859-1 maps each byte to exactly one char, so this checks that the plain digits do
        // not appear as bytes in the result.
        assertFalse(new String(pin, java.nio.charset.StandardCharsets.ISO_8859_1).contains("15"));
    }

    @Test
    public void fieldKeepsThePagesListenersAndHidesItsKeyboardWhenGone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        View other = new View(activity);
        // The listener returns the result of events.add, which is true for an ArrayList, so it
        // consumes the touch.
        other.setOnTouchListener((v, e) -> events.add("touch"));
        SecureEditText field = new SecureEditText(activity);
        field.setOnFocusChangeListener((v, focused) -> events.add("focus " + focused));
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(other, 100, 100);
        layout.addView(field);
        activity.setContentView(layout);
        field.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        long now = SystemClock.uptimeMillis();
        // A touch elsewhere on the page must still reach the page's own listener.
        other.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Hiding the field must drop its focus and hide its dialog.
        field.setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        // This order shows that the field kept the page's focus listener instead of replacing it.
        assertEquals(Arrays.asList("focus true", "touch", "focus false"), events);
        assertFalse(dialog.isShowing());
    }
}
