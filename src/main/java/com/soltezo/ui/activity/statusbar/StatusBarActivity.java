/*
 * Gives each subclass screen a colored status bar and no title bar, choosing by API level between
 * a colored View drawn above the content and the platform's own status bar color. onCreate applies
 * the default color after super.onCreate, because applyStatusBarColor looks up the window's
 * content view. Subclasses can call it again with another color.
 */
package com.soltezo.ui.activity.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.soltezo.device.ScreenHelper;

public class StatusBarActivity extends Activity implements View.OnClickListener {
    /**
     * Default color applied in onCreate; applyStatusBarColor uses only its parameter, which
     * shadows this field.
     */
    private int statusBarColor = Color.parseColor("#343339");   //状态栏

    /**
     * 改变状态栏颜色
     * @param statusBarColor 状态栏颜色
     */
    protected void applyStatusBarColor(int statusBarColor){
        // On KitKat the bar can only be made translucent, so a View as tall as the status bar,
        // painted with the color, is inserted above the content in its parent.
        if (Build.VERSION.SDK_INT < VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            ViewGroup parent = (ViewGroup) mContentView.getParent();
            View childView = parent.getChildAt(0);
            // A first child as tall as the status bar is taken to be the view an earlier call
            // added, and it is removed, so repeated calls replace it instead of stacking.
            if (childView != null && childView.getLayoutParams() != null && childView.getLayoutParams().height == ScreenHelper.getInstance(this).statusBarHeight) {
                parent.removeView(childView);
            }
            if (parent.getChildAt(0) != null) {
                ViewCompat.setFitsSystemWindows(parent.getChildAt(0), false);
            }

            View view = mContentView.getChildAt(0);
            if (view != null) {
                ViewCompat.setFitsSystemWindows(view, false);
            }

            View statusBarView = new View(this);
            statusBarView.setBackgroundColor(statusBarColor);
            parent.addView(statusBarView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ScreenHelper.getInstance(this).statusBarHeight));
        }

        // From Lollipop the window paints the bar itself, which needs translucency cleared and
        // system bar background drawing enabled.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);

            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View view = mContentView.getChildAt(0);
            if (view != null) {
                ViewCompat.setFitsSystemWindows(view, true);
            }
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        applyStatusBarColor(statusBarColor);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onClick(View view) {

    }


}
