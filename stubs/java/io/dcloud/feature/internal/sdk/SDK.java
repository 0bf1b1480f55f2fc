/*
 * Stand-in for the web-app core (not available here): only the members this app calls.
 * startWebApp makes one web view for the app and drives the state listener through a page
 * load, one step every STEP_MS on the main looper.
 */
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;

import java.util.ArrayList;

public class SDK {
    public static final long STEP_MS = 100;
    private static final ArrayList<WebApp> apps = new ArrayList<>();
    private static ICore core;

    public static void initSDK(ICore coreHandler) {
        core = coreHandler;
    }

    public static void requestAllFeature() {
        if (core == null) {
            throw new IllegalStateException("initSDK first");
        }
    }

    public static ArrayList<IWebview> obtainAllIWebview() {
        ArrayList<IWebview> webviews = new ArrayList<>();
        for (WebApp app : apps) {
            webviews.add(app.webview);
        }
        return webviews;
    }

    public static IApp startWebApp(Activity activity, String appBasePath, String args,
                                   final IWebviewStateListener listener, final IOnCreateSplashView splash) {
        RInformation.DRAWABLE_SPLASH = activity.getResources().getIdentifier("splash", "drawable", activity.getPackageName());
        splash.onCreateSplash(activity);
        String url = JSON.parseObject(args).getString("url");
        final WebApp app = new WebApp(activity, appBasePath, url);
        apps.add(app);
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(() -> listener.onCallBack(IWebviewStateListener.ON_WEBVIEW_READY, app.webview), STEP_MS);
        main.postDelayed(() -> {
            listener.onCallBack(IWebviewStateListener.ON_PAGE_STARTED, app.webview);
            app.view.loadUrl(app.webview.url);
        }, 2 * STEP_MS);
        // The progress steps are the fixed values 50 and 100 posted on a timer; nothing here reads
        // the WebView's actual load progress.
        main.postDelayed(() -> listener.onCallBack(IWebviewStateListener.ON_PROGRESS_CHANGED, 50), 3 * STEP_MS);
        main.postDelayed(() -> listener.onCallBack(IWebviewStateListener.ON_PROGRESS_CHANGED, 100), 4 * STEP_MS);
        // With STEP_MS at 100, page-finished and the splash close fire at 500 ms whether or not
        // the loadUrl begun one step earlier has loaded. Android's WebView loads asynchronously
        // and reports completion through WebViewClient.onPageFinished, which this stub never
        // hooks.
        main.postDelayed(() -> {
            listener.onCallBack(IWebviewStateListener.ON_PAGE_FINISHED, app.webview);
            splash.onCloseSplash();
        }, 5 * STEP_MS);
        return app;
    }

    /** Stops every running app, then tells the core's listener. */
    public static boolean stopAll(ICore.ICoreStatusListener coreListener) {
        for (WebApp app : apps) {
            if (app.statusListener != null) {
                app.statusListener.onStop();
            }
        }
        apps.clear();
        return coreListener.onCoreStop();
    }

    private static class WebApp implements IApp, IWebAppRootView {
        final WebView view;
        final AppWebview webview;
        final String appBasePath;
        IAppStatusListener statusListener;

        WebApp(Activity activity, String appBasePath, String url) {
            this.appBasePath = appBasePath;
            view = new WebView(activity);
            webview = new AppWebview(this, url);
        }

        @Override
        public IWebAppRootView obtainWebAppRootView() {
            return this;
        }

        @Override
        public void setIAppStatusListener(IAppStatusListener listener) {
            statusListener = listener;
        }

        @Override
        public View obtainMainView() {
            return view;
        }
    }

    private static class AppWebview implements IWebview {
        final WebApp app;
        final String url;

        AppWebview(WebApp app, String url) {
            this.app = app;
            this.url = url;
        }

        @Override
        public IApp obtainApp() {
            return app;
        }

        @Override
        public String getOriginalUrl() {
            return url;
        }

        @Override
        public void evalJS(String js) {
            app.view.loadUrl(js);
        }

        @Override
        public String toString() {
            return "IWebview[" + app.appBasePath + " " + url + "]";
        }
    }
}
