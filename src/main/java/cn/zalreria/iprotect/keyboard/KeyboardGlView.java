/*
 * GL surface that draws the keyboard through a native session object and turns touches into key
 * results. Down, move and up events go to the native side with view coordinates. Only a release's
 * returned key value is acted on: it reports the new input to the attached field or callback, and
 * values 1 and 2 may also close the keyboard. The renderer ensures the native surface-created call
 * has happened before each frame is drawn.
 */
package cn.zalreria.iprotect.keyboard;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.view.MotionEvent;

import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.KeyListener;
import cn.zalreria.iprotect.service.Verifier;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class KeyboardGlView extends GLSurfaceView {
    /**
     * The native session handle, copied in init.
     */
    public int keyboardId = -1;
    public String keyboardName = "ZalreRiaDefault";
    private final String tag = "CKeyBoardView";
    private Context context;
    private Vibrator vibrator = null;
    private CKbdJniLib jniLib;
    private String keyName;
    /**
     * Encrypt type read from the native session on the last key release that hit a key.
     */
    private short mode = 0x00;
    private SecureEditText editText;
    private KeyListener resultCallback;
    private Verifier guard;
    private KeyboardDialog dialog;

    public KeyboardGlView(Context context) {
        super(context);
        init(context);
    }

    /**
     * A field only shows mask characters for the plaintext length. The callback, used only when
     * there is no field, also receives keyName and the complexity degree.
     */
    private void reportInput() {
        if (editText != null) {
            editText.fillMask(getPlaintextLen());
        } else if (resultCallback != null) {
            resultCallback.onKeyPressed(keyName, getPlaintextLen(), getComplexDegree());
        }
    }

    private int getPlaintextLen() {
        return jniLib.getContentLength();
    }

    public void init(Context context) {
        this.context = context;
        jniLib = new CKbdJniLib(keyboardName);
        keyboardId = jniLib.sessionHandle;

        KeyRenderer renderer = new KeyRenderer();
        setRenderer(renderer);
    }

    public String getCKeyBoardName() {
        return jniLib.keyId;
    }

    public char getComplexDegree() {
        return jniLib.getDegree();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down, up and move reach the native side; cancel and multi-pointer actions take the
        // default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event
                .getAction() == MotionEvent.ACTION_MOVE) {
        } else {
            return super.onTouchEvent(event);
        }

        // Every down, move and up is sent so the native side can track the press, but the returned
        // value matters only on release; -1 is ignored there.
        int keyValue = jniLib.sendTouch(event.getAction(), event.getX(), event.getY());

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (vibrator != null)
                vibrator.vibrate(40);
        }

        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }

        if (keyValue == -1) {
            return true;
        }

        // Keys 1 and 2 end input unless mode is 120, where they are ignored and the swipe strip
        // dismisses instead; the mode comes from the native session.
        mode = jniLib.getEncryptType();
        if (keyValue == 1 || keyValue == 2) {
            if (mode == 120) {
                return true;
            } else {
                if (editText != null) {
                    // With a field, a missing guard still allows closing. Without a field, the
                    // dialog closes only when a guard exists and is ready. Input is reported in
                    // both cases even when the keyboard stays open.
                    if (guard == null || guard.isReady()) {
                        editText.dismissKeyboard();
                    }
                    reportInput();
                } else {
                    if (guard != null && guard.isReady()) {
                        dialog.dismiss();
                    }
                    reportInput();
                }
                return true;
            }

        } else {
            //handle pressing a key on keyboard
            reportInput();
        }
        return true;
    }

    /**
     * Hands on the field that receives the input and the dialog that holds this view.
     */
    public void attach(SecureEditText editText, KeyboardDialog dialog) {
        this.editText = editText;
        this.dialog = dialog;
    }

    class KeyRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onDrawFrame(GL10 gl) {
            // Checking the session's flag on every frame makes the creation call happen before
            // drawFrame even if no creation has reached the native side yet.
            if (!jniLib.surfaceCreated) {
                jniLib.onSurfaceCreated();
            }
            jniLib.drawFrame();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            jniLib.onSurfaceChanged(width, height, 1);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            jniLib.onSurfaceCreated();
        }
    }
}
