/*
 * Reads the platform status bar height in pixels once and caches it in a process-wide singleton.
 * Only the Context passed to the first getInstance call is used; contexts passed later are
 * ignored.
 */
package com.soltezo.device;

import android.content.Context;

/**
 * 屏幕信息
 */
public class ScreenHelper {
    private static ScreenHelper instance;
    public int statusBarHeight;

    private ScreenHelper(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, so the height then falls back to 0.
        statusBarHeight = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static synchronized ScreenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenHelper(context);
        }
        return instance;
    }
}
