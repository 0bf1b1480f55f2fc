/*
 * Robolectric tests for the keyboard service and its drag helper. The first test creates the
 * service and reads its private keyboardView and rootLayout fields by reflection. It checks that
 * both windows are attached after create and detached after destroy, with the view field cleared.
 * The second test adds a toast view to the window manager and checks that DragTouchListener moves
 * its window params by the distance the finger travels.
 */
package cn.zalreria.iprotect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import cn.zalreria.iprotect.keyboard.DragTouchListener;
import cn.zalreria.iprotect.keyboard.KeyboardGlView;

@RunWith(RobolectricTestRunner.class)
public class CKeyBoardServiceTest {

    /**
     * Reads a private field through reflection; if the field is renamed, getDeclaredField throws
     * NoSuchFieldException and the test fails.
     */
    private static View field(CKeyBoardService service, String name) throws Exception {
        Field f = CKeyBoardService.class.getDeclaredField(name);
        f.setAccessible(true);
        return (View) f.get(service);
    }

    @Test
    public void startAddsKeyboardAndPanelWindowsDestroyRemovesThem() throws Exception {
        ServiceController<CKeyBoardService> controller = Robolectric.buildService(CKeyBoardService.class).create();
        CKeyBoardService service = controller.get();
        View keyboard = field(service, "keyboardView");
        View panel = field(service, "rootLayout");
        assertTrue(keyboard instanceof KeyboardGlView);
        assertTrue(keyboard.isAttachedToWindow());
        assertTrue(panel.isAttachedToWindow());
        // Read while both windows are still attached, before destroy runs.
        assertEquals("1111111111", service.dismissAndGetPassword());

        controller.destroy();
        assertTrue(!keyboard.isAttachedToWindow() && !panel.isAttachedToWindow());
        // destroy clears the field as well as detaching the views.
        assertNull(field(service, "keyboardView"));
    }

    @Test
    public void dragMovesTheToastWindowWithTheFinger() {
        Context app = RuntimeEnvironment.getApplication();
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Toast toast = new Toast(app);
        toast.setView(new View(app));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        windowManager.addView(toast.getView(), params);
        DragTouchListener drag = new DragTouchListener(toast, windowManager, params);
        long now = SystemClock.uptimeMillis();
        drag.onTouch(toast.getView(), MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 10, 0));
        drag.onTouch(toast.getView(), MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300, 500, 0));
        // The params start at 0,0, and the move from (40,10) to (300,500) shifts them by the
        // finger's travel: 300-40=260 and 500-10=490.
        assertEquals(260, params.x);
        assertEquals(490, params.y);
    }
}
