/*
 * Edit field that never takes typed text. On focus it hides the system input method, empties the
 * clipboard while keeping its old content, and shows the keyboard dialog. It displays only mask
 * characters for the length held by the native session. A background thread toggles the cursor
 * every 500 ms through messages to a main-thread handler, which also runs the delayed mask refresh
 * after focus. Setters record options in a KbdConfig and pass them to the native session, and
 * getters read results back from it.
 */
package cn.zalreria.iprotect.keyboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.plugin.KbdConfig;
import cn.zalreria.iprotect.service.Validator;

public class SecureEditText extends EditText {

    /**
     * Clipboard content saved when focus arrives and put back when it leaves; null when nothing is
     * held.
     */
    private ClipData clip;
    private Context context;
    private Activity activity;
    private CKbdJniLib jniLib;
    private View.OnTouchListener touchListener;
    private Validator focusLostCallback;
    private KbdConfig config;
    private View rootView;
    /**
     * Window soft-input mode read on focus and restored, with the forward-navigation flag added,
     * on focus loss.
     */
    private int softInputMode;
    private KeyboardDialog dialog;
    /**
     * A nonzero value shifts rootView up by that many pixels while the keyboard shows and back
     * when it hides.
     */
    private int scrollOffset;
    /**
     * Delays in milliseconds for the cursor and mask messages posted when focus arrives.
     */
    private int cursorDelay;
    private int kbdDelay;
    private Thread pollThread;
    private Handler handler;
    private int winWidth, winHeight;

    protected SecureEditText() {
        super(null);
    }

    public SecureEditText(Context context) {
        super(context);
        setup(context);
    }

    public SecureEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Joins the field to the shared native session, its config, the keyboard dialog and the
     * handler that shows the mask and blinks the cursor.
     */
    private void setup(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        config = new KbdConfig();
        // Uses the same name that the keyboard views' sessions default to.
        jniLib = new CKbdJniLib("ZalreRiaDefault");
        // The handler runs on the main looper, so the blink thread's messages change the view on
        // the UI thread. Code 1000 redraws the mask from the native length, 1001 and 2001 show the
        // cursor, and 2000 hides it.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1000:
                        fillMask(jniLib.getContentLength());
                        break;
                    case 1001:
                    case 2001:
                        setCursorVisible(true);
                        break;
                    case 2000:
                        setCursorVisible(false);
                        break;
                    default:
                        break;
                }
            }
        };
        dialog = new KeyboardDialog(context, this);
    }

    /**
     * Walks the tree depth-first and sets the listener on every descendant, though not on v
     * itself, replacing each child's own listener.
     */
    private void attachTouchListeners(ViewGroup v) {
        if (v == null)
            return;
        for (int i = 0, n = v.getChildCount(); i < n; ++i) {
            View child = v.getChildAt(i);
            child.setOnTouchListener(touchListener);
            if (child instanceof ViewGroup) {
                attachTouchListeners((ViewGroup) child);
            }
        }
    }

    public void dismissKeyboard() {
        hideKeyboard();
    }

    /**
     * Builds len copies of the mask character and puts the cursor at the end; e.g. len 3 with a
     * mask of '*' shows "***", and len 0 empties the field.
     */
    public void fillMask(int len) {
        String text = "";
        for (int i = 0; i < len; i++) {
            text = text + config.maskChar;
        }
        setText(text);
        setSelection(length());
    }

    /**
     * With suggestions off and every context-menu item refused (cut, copy, paste, select all), the
     * masked text cannot be copied or pasted.
     */
    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        return false;
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // The base class tells the registered focus listeners and keeps the text view's own state.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            // Without a session or config the field gives up focus instead of opening the
            // keyboard.
            if (jniLib == null || config == null) {
                this.clearFocus();
                return;
            }

            int inputType = getInputType();
            setInputType(InputType.TYPE_NULL);
            setInputType(inputType);
            setCursorVisible(true);
            // The cast requires the context to be an Activity.
            softInputMode = ((Activity) context).getWindow().getAttributes().softInputMode;
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides any system keyboard so that only the dialog's keys give input.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);

            if (jniLib != null && config != null) {
                // With autoFocus, each gain of focus clears the native plaintext and empties the
                // mask.
                if (config.autoFocus) {
                    jniLib.clearPlaintext();
                    fillMask(0);
                }
                // hideKeyboard removes both messages, so closing before the delays end cancels
                // them.
                handler.sendEmptyMessageDelayed(1000, kbdDelay);
                handler.sendEmptyMessageDelayed(1001, cursorDelay);
            }

            //保留剪贴板相关内容
            ClipboardManager cm;
            cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clip = cm.getPrimaryClip();
            // clear the clipboard while the field has focus
            ClipData clipData = ClipData.newPlainText("", "");
            cm.setPrimaryClip(clipData);

            showKeyboard();
        } else {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            setCursorVisible(false);
            // Restores the mode saved on focus, adding the forward-navigation flag.
            activity.getWindow().setSoftInputMode(softInputMode | WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION);

            if (clip != null) {
                ClipboardManager cm;
                cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(clip);
                clip = null;
            }

            // The validator's result is not used here; the call only gives it a chance to act on
            // focus loss.
            if (focusLostCallback != null)
                focusLostCallback.isValid();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Hides the keyboard when the field becomes invisible or gone while its keyboard shows, so
        // the dialog does not outlive the field; the field itself has lost focus by then.
        if (visibility != View.VISIBLE && dialog.isShowing()) {
            ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            hideKeyboard();
        }

        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Setters with a matching config field record the value there first, so the value is kept even
     * without a session, and then pass it to the session. The others only pass it on.
     */
    public void setAccepts(String accepts) {
        config.acceptPattern = accepts;
        if (jniLib == null)
            return;
        jniLib.setAccepts(accepts);
    }

    public void setAlgorithmCode(String json) {
        if (jniLib == null)
            return;
        jniLib.setAlgorithmCode(json);
    }

    public void setCalcFactor(String factor) {
        if (jniLib == null)
            return;
        jniLib.setKbdFactor(factor);
    }

    public void setChallengeCode(byte[] code) {
        if (jniLib == null)
            return;
        jniLib.setChallengeCode(code);
    }

    public void setContentType(short contentType) {
        config.contentType = contentType;
        if (jniLib == null)
            return;
        jniLib.setContentType(contentType);
    }

    public void setDictionaryFilter(String filterList) {
        if (jniLib == null)
            return;
        jniLib.setDictionaryFilter(filterList);
    }

    /**
     * The finish mode is recorded as config.heightType before it reaches the session.
     */
    public void setFinishMode(short mode) {
        config.heightType = mode;
        if (jniLib == null)
            return;
        jniLib.setFinishMode(mode);
    }

    public void setFocusLoseCallBack(Validator callback) {
        this.focusLostCallback = callback;
    }

    public void setHashRandom(String random) {
        if (jniLib == null)
            return;
        jniLib.setHashRandom(random);
    }

    public void setKbdRandom(boolean flag) {
        config.randomKeys = flag;
        if (jniLib == null)
            return;
        jniLib.setKbdRandom(flag);
    }

    public void setMaxLength(short maxlength) {
        config.maxLength = maxlength;
        if (jniLib == null)
            return;
        jniLib.setMaxLength(maxlength);
    }

    public void setMinLength(short minlength) {
        config.minLength = minlength;
        if (jniLib == null)
            return;
        jniLib.setMinLength(minlength);
    }

    public void setMode(short mode) {
        if (jniLib == null)
            return;
        jniLib.setMode(mode);
    }

    public void setSoftkbdMode(short mode) {
        config.kbdMode = mode;
        if (jniLib == null)
            return;
        jniLib.setKbdMode(mode);
    }

    public void setSoftkbdStype(short style) {
        config.kbdStyle = style;
        if (jniLib == null)
            return;
        jniLib.setKbdStyle(style);
    }

    public void setSoftkbdType(short type) {
        config.kbdType = type;
        if (jniLib == null)
            return;
        jniLib.setKbdType(type);
    }

    /**
     * Synchronized, so two callers cannot both see no live thread and start two blink threads. The
     * shift, the dialog and the listeners are applied on every call.
     */
    public synchronized void showKeyboard() {
        if (scrollOffset != 0) {
            // E.g. an offset of 200 on a 1920-pixel-tall window lays the root out from -200 to
            // 1720.
            rootView.layout(0, -scrollOffset, winWidth, winHeight - scrollOffset);
        }

        dialog.show();

        // With no touch listener set, attaching would only clear the page's own listeners.
        if (config.popTopFlag && touchListener != null) {
            ViewGroup root;
            if (context instanceof Activity)
                root = (ViewGroup) activity.getWindow().getDecorView();
            else
                root = ((ViewGroup) getRootView());
            attachTouchListeners(root);
        }

        // A new blink thread starts only when none is alive. Each second it shows the cursor at
        // 500 ms and hides it at 1000 ms.
        if (pollThread == null || !pollThread.isAlive()) {
            pollThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        while (true) {
                            Thread.sleep(500);
                            handler.sendEmptyMessage(2001);
                            Thread.sleep(500);
                            handler.sendEmptyMessage(2000);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt from hideKeyboard leaves the cursor hidden and ends the
                        // thread.
                        handler.sendEmptyMessage(2000);
                    }
                }
            });

            pollThread.start();
        }
    }

    public void hideKeyboard() {
        // Drops pending focus messages so that a late 1000 or 1001 cannot redraw the mask or show
        // the cursor after closing.
        handler.removeMessages(1000);
        handler.removeMessages(1001);

        if (pollThread != null && pollThread.isAlive()) {
            pollThread.interrupt();
            // Dropped so a quick showKeyboard starts a new blink thread while this one ends.
            pollThread = null;
        }

        // Undoes the shift from showKeyboard by laying the root out at the full window size again.
        if (scrollOffset != 0) { // keyboard is using offset mode
            rootView.layout(0, 0, winWidth, winHeight);
        }

        dialog.dismiss();
    }

    public String getCEditTextName() {
        return jniLib != null ? jniLib.keyId : null;
    }

    public char getComplexDegree() {
        // Without a session, the degree falls back to 0x57 and the other getters return 0 or null.
        return jniLib == null ? 0x57 : jniLib.getDegree();
    }

    public short getLength() {
        return jniLib == null ? 0x00 : jniLib.getContentLength();
    }

    public String getMeasureValue() {
        return jniLib == null ? null : jniLib.getMeasureValue();
    }

    public long getVersion() {
        return jniLib == null ? 0 : jniLib.getVersion();
    }

    public byte[] getEncryptedPinCode() {
        return jniLib == null ? null : jniLib.getEncryptedPinCode();
    }
}
