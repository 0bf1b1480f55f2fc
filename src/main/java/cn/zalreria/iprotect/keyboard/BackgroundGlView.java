/*
 * Translucent GL surface, drawn on top of the window, whose renderer passes each surface event to
 * its own native session object created under the keyboard name. The renderer runs on the GL
 * thread. Surface creation and size changes go straight to the native pop-top calls. Each frame
 * first makes sure the creation call has been made, then asks the native side to draw.
 */
package cn.zalreria.iprotect.keyboard;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import cn.zalreria.iprotect.plugin.CKbdJniLib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BackgroundGlView extends GLSurfaceView {

    /**
     * Taken from the native session's handle in init, so it stays -1 only until the constructor
     * has run.
     */
    public int keyboardId = -1;
    public String keyboardName = "ZalreRiaDefault";
    private boolean initialized = false;
    private CKbdJniLib jniLib = null;

    public BackgroundGlView(Context context) {
        super(context);
        init(context);
    }

    public boolean init(Context context) {
        setZOrderOnTop(true);
        // 8-bit RGBA with a 16-bit depth buffer and no stencil; the alpha channel and the
        // translucent holder format let the page show through the surface.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        jniLib = new CKbdJniLib(keyboardName);
        keyboardId = jniLib.sessionHandle;

        setRenderer(new BackgroundRenderer());

        return true;
    }

    class BackgroundRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onDrawFrame(GL10 gl10) {
            // Covers a frame that arrives before onSurfaceCreated has run, so the native creation
            // call always comes before the first draw.
            if (!initialized) {
                jniLib.onPopTopSurfaceCreated();
                initialized = true;
            }

            jniLib.onPopTopDrawFrame();
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            jniLib.onPopTopSurfaceChanged(width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            jniLib.onPopTopSurfaceCreated();

            initialized = true;
        }
    }
}
