/*
 * Stand-in for the web-app core (not available here): only the members this app calls.
 */
package io.dcloud.common.util;

import android.content.Context;

public class ImageLoaderUtil {
    private static Context loaderContext;

    public static void initImageLoaderL(Context context) {
        loaderContext = context.getApplicationContext();
    }
}
