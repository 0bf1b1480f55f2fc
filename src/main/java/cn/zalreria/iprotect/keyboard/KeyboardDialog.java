/*
 * Full-screen translucent dialog that holds the keyboard, pinned to the bottom of the screen. A
 * strip carries the swipe view with the background GL view over it, and the keyboard GL view sits
 * below the strip. The views are built and attached in the constructor but are sized and laid out
 * only in onCreate, where the screen width and the native height type set the keyboard and strip
 * heights. show slides the content up from below and dismiss slides it down.
 */
package cn.zalreria.iprotect.keyboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.plugin.KbdConfig;

public class KeyboardDialog extends Dialog {

    private boolean dismissOnTouch = false;
    private Context context;
    private BackgroundGlView backgroundView;
    private KeyboardGlView keyboardView;
    private FrameLayout keyboardFrame;
    private SwipeDismissView swipeView;
    private CKbdJniLib jniLib;
    /**
     * Pixel sizes filled by computeSizes; they stay zero until onCreate runs.
     */
    private int keyboardHeight, toolbarHeight, screenWidth;
    private int touchLimitY;
    private boolean interactive;
    private SecureEditText editText;
    private Animation showAnimation;
    private Animation hideAnimation;
    private RelativeLayout rootLayout;
    private LinearLayout contentLayout;

    public KeyboardDialog(@NonNull Context context) {
        this(context, null);
    }

    /**
     * @param editText the field this keyboard types into, or null
     */
    public KeyboardDialog(@NonNull Context context, SecureEditText editText) {
        // The translucent theme lets the page show through wherever the keyboard content does not
        // cover it.
        super(context, android.R.style.Theme_Translucent);

        this.context = context;
        this.editText = editText;

        initViews();
    }

    private void initViews() {

        //set animation
        showAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // showAnimation (above) starts one own-height below and ends at rest; hideAnimation goes
        // from rest to one height below; each lasts 100 ms.
        hideAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Calls Dialog's own dismiss, not the override, because the override would start
                // this animation again.
                KeyboardDialog.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        showAnimation.setDuration(100);
        hideAnimation.setDuration(100);

        rootLayout = new RelativeLayout(context);
        contentLayout = new LinearLayout(context);
        keyboardFrame = new FrameLayout(context);
        keyboardView = new KeyboardGlView(context);
        swipeView = new SwipeDismissView(context);
        backgroundView = new BackgroundGlView(context);
        // A separate session object under the keyboard view's name; computeSizes reads the height
        // type and encrypt type from it.
        jniLib = new CKbdJniLib(keyboardView.keyboardName);
        // The edit field may be null; the keyboard and swipe views then act on this dialog instead
        // of a field.
        keyboardView.attach(editText, this);
        swipeView.attach(editText, this);

        // setSecure keeps each surface's content out of screenshots and off non-secure displays.
        keyboardView.setSecure(true);
        swipeView.setSecure(true);
        backgroundView.setSecure(true);
    }

    /**
     * Sizes must exist before any layout params are built from them. layoutContent must run before
     * layoutKeyboardView because the vertical content layout stacks children in the order they are
     * added, which puts the strip above the keyboard.
     */
    private void setupViews() {
        computeSizes();
        layoutContainer();
        layoutContent();
        layoutKeyboardView();
    }

    private void computeSizes() {


        // Height type 1 gives 0.6818, 2 gives 0.6429 and any other value 0.5625; the ratio is
        // stored in a static KbdConfig field, not on this dialog.
        KbdConfig.aspectRatio = jniLib.getHeightType() == 1 ? 0.6818f :
                jniLib.getHeightType() == 2 ? 0.6429f : 0.5625f;
        Log.e("initKeyBoardParams", "SOFT_WIDTH_HEIGHT_SCALE:" + KbdConfig.aspectRatio);


        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;


        // Example: a 1080-pixel-wide screen gives 1080*4/10 = 432 in integer math, 432 / 0.5625 =
        // 768 pixels of keyboard and a 192-pixel strip.
        keyboardHeight = (int) ((screenWidth * 4 / 10) / KbdConfig.aspectRatio);
        toolbarHeight = keyboardHeight / 4;

        // With encrypt type 120 the line lies above both the strip and the keyboard, otherwise
        // above the keyboard only; a 1920-pixel-tall screen with the sizes above gives 960 or
        // 1152.
        touchLimitY = jniLib.getEncryptType() == 120 ?
                outMetrics.heightPixels - keyboardHeight - toolbarHeight : outMetrics.heightPixels
                - keyboardHeight;
    }

    private void layoutContainer() {
        RelativeLayout.LayoutParams rootLayoutParams;
        LinearLayout.LayoutParams contentLayoutParams;
        RelativeLayout.LayoutParams contentParams;

        rootLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout
                .LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.setLayoutParams(rootLayoutParams);
        // Kept invisible until show starts the slide-in, so the content does not appear at its
        // final place first.
        rootLayout.setVisibility(View.INVISIBLE);

        contentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(contentLayoutParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Bottom alignment inside the full-screen root leaves the space above the content empty
        // and translucent.
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        rootLayout.addView(contentLayout, contentParams);
    }

    private void layoutContent() {
        LinearLayout.LayoutParams frameLayoutParams;
        FrameLayout.LayoutParams frameChildLayoutParams;

        frameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                toolbarHeight);
        frameChildLayoutParams = new FrameLayout
                .LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        contentLayout.addView(keyboardFrame, frameLayoutParams);
        keyboardFrame.addView(swipeView, frameChildLayoutParams);
        backgroundView.bringToFront();
        // Added after the swipe view, so it is drawn above it; both fill the strip's full size.
        keyboardFrame.addView(backgroundView, frameChildLayoutParams);

        backgroundView.bringToFront();
    }

    private void layoutKeyboardView() {
        LinearLayout.LayoutParams keyboardLayoutParams;

        keyboardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                keyboardHeight);

        // Added after the strip frame, so the keyboard sits at the very bottom of the content.
        contentLayout.addView(keyboardView, keyboardLayoutParams);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        rootLayout.startAnimation(hideAnimation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE keeps the dialog window out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setupViews();
        setContentView(rootLayout);

        // Touches outside the content do not close the dialog; they reach onTouchEvent instead.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a field attached, back hides the keyboard through the field, which also stops its
        // cursor thread and restores the layout. Without a field, the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (editText != null) {
                editText.hideKeyboard();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // interactive starts false, and then every touch takes the default path. When it is true,
        // touches below touchLimitY also take that path. Touches at or above the line go to the
        // activity behind, first closing the dialog if dismissOnTouch is set; the context must
        // then be an Activity.
        if (!interactive) {
            return super.onTouchEvent(event);
        } else {
            if (event.getY() > touchLimitY)
                return super.onTouchEvent(event);
        }

        if (dismissOnTouch && interactive)
            dismiss();

        return ((Activity) context).dispatchTouchEvent(event);
    }

    @Override
    public void show() {
        // super.show creates the window, running onCreate and its layout on the first call, before
        // the animation starts on the root.
        super.show();
        rootLayout.startAnimation(showAnimation);
        rootLayout.setVisibility(View.VISIBLE);
    }
}
