/*
 * Translucent GL strip above the keyboard that closes it when tapped near the right edge. This
 * works only while the native session's encrypt type is 120, the mode in which KeyboardGlView
 * ignores its closing keys. A down event in the rightmost 15% of the screen width is consumed, and
 * an up event there closes the keyboard through the field, or through the dialog when no field is
 * attached. The renderer sets up the native pop surface and turns pop drawing off on every frame.
 */
package cn.zalreria.iprotect.keyboard;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.Verifier;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SwipeDismissView extends GLSurfaceView {

    public int keyboardId = -1;
    public String keyboardName = "ZalreRiaDefault";
    private Context context;
    private boolean initialized = false;
    private CKbdJniLib jniLib = null;
    private Vibrator vibrator = null;
    private short swipeMode;
    private Verifier guard;
    private SecureEditText editText;
    private KeyboardDialog dialog;

    public SwipeDismissView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setZOrderOnTop(true);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        jniLib = new CKbdJniLib(keyboardName);
        keyboardId = jniLib.sessionHandle;

        SwipeRenderer renderer = new SwipeRenderer();
        setRenderer(renderer);
    }

    /**
     * The threshold is screen width times 8.5/10; e.g. a 1080-pixel screen gives 918, so x from
     * 918 to the edge counts.
     */
    private float getFinishPosition() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        float finishPer = 8.5f;
        return outMetrics.widthPixels * finishPer / 10;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Screen metrics and the encrypt type are read again on every touch event.
        float finishX = getFinishPosition();
        // The mode comes from the native session, as KeyboardDialog reads it for its touch limit.
        swipeMode = jniLib.getEncryptType();

        if (swipeMode != 120) {
            return super.onTouchEvent(event);
        }

        if (event.getX() < finishX) {
            return super.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (vibrator != null)
                vibrator.vibrate(40);

            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (editText != null) {
                // A missing guard allows closing in both branches; the guard is cleared after each
                // release, so later releases close without it.
                if (guard == null || guard.isReady()) {
                    editText.dismissKeyboard();
                }
            } else {
                if (guard == null || guard.isReady())
                    dialog.dismiss();
            }

            guard = null;
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Hands on the field that receives the input and the dialog that holds this view.
     */
    public void attach(SecureEditText editText, KeyboardDialog dialog) {
        this.editText = editText;
        this.dialog = dialog;
    }

    class SwipeRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onDrawFrame(GL10 gl10) {
            if (!initialized) {
                jniLib.onPopSurfaceCreated();
                initialized = true;
            }

            // Pop drawing is switched off on every frame once the setup has run; nothing else is
            // drawn from here.
            jniLib.setPopDrawEnabled(false);
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            jniLib.onPopSurfaceChanged(width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            jniLib.onPopSurfaceCreated();
            initialized = true;
        }
    }
}
