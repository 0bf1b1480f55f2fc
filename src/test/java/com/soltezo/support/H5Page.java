package com.soltezo.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.soltezo.ui.h5.js.CloudObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The H5 page's side: the activity the SDK started, its web view and the bridge it registered. */
public class H5Page {
    public final Activity activity;
    public final WebView webView;
    public final CloudObject bridge;

    @SuppressWarnings("unchecked")
    public H5Page(Class<? extends Activity> expected) {
        // getNextStartedActivity takes the intent off the queue, so each H5Page uses up one start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity was started", started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // The activity is built from the started intent itself, so its extras reach it.
        activity = Robolectric.buildActivity((Class<Activity>) expected, started).setup().get();
        webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The bridge is the object the activity registered under the name "CloudObject".
        bridge = (CloudObject) shadowOf(webView).getJavascriptInterface("CloudObject");
        assertNotNull("CloudObject registered", bridge);
    }

    public String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Runs the main looper until the page is called with the given JS function; returns that call. */
    public String awaitJs(String function) throws InterruptedException {
        // Only the latest loaded URL is checked, by prefix. An earlier call is lost once another
        // URL loads, and a stale one can still match, so tests load about:blank first.
        SdkTestSupport.idleUntil(function, () -> lastUrl() != null && lastUrl().startsWith("javascript:" + function + "("));
        return lastUrl();
    }
}
