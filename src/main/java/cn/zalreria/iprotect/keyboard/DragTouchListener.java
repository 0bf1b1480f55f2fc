/*
 * Moves a toast's window with the finger. Every event records the raw screen position. A down
 * event records where inside the view the finger landed. Move and up events then place the window
 * so that this grab point stays under the finger. The caller's layout params object is changed in
 * place and handed back to the window manager on each update.
 */
package cn.zalreria.iprotect.keyboard;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public class DragTouchListener implements View.OnTouchListener {
    private float rawX, rawY;
    private float downX, downY;
    private WindowManager.LayoutParams params;
    private Toast toast;
    private WindowManager windowManager;

    /**
     * @param toast         the toast whose window follows the finger
     * @param windowManager the window manager that shows that window
     * @param params        the window's layout params, moved in place
     */
    public DragTouchListener(Toast toast, WindowManager windowManager, WindowManager.LayoutParams params) {
        this.toast = toast;
        this.windowManager = windowManager;
        this.params = params;
    }

    /**
     * Window origin is the finger's screen position minus the grab offset; e.g. raw (300, 500)
     * with a grab at (20, 40) gives x=280, y=460.
     */
    private void updateLayout() {
        params.x = (int) (rawX - downX);
        params.y = (int) (rawY - downY);
        windowManager.updateViewLayout(toast.getView(), params);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        rawX = event.getRawX();
        rawY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                updateLayout();
                break;
            case MotionEvent.ACTION_UP:
                updateLayout();
                break;
            default:
                break;
        }
        // Every event is consumed, including ones the switch ignores, so the view beneath does not
        // react during a drag.
        return true;
    }
}
