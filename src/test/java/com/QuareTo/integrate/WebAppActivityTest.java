/*
 * Drives WebAppActivity through its start-up under Robolectric, moving the main looper forward one
 * SDK step at a time and checking after each step what the root layout holds and which progress
 * dialog shows. The test sets the shared root field before its first call to show. show turns the
 * root's children and any showing ProgressDialog into one line, prints it and returns it, so each
 * assertion compares exact text. The second test only checks that WXEntryActivity is not finishing
 * once it is set up.
 */
package com.QuareTo.integrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.QuareTo.integrate.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.dcloud.RInformation;
import io.dcloud.feature.internal.sdk.SDK;

/** The app's start, step by step; the README's start command runs this and prints each step. */
@RunWith(RobolectricTestRunner.class)
public class WebAppActivityTest {
    /**
     * First child of the activity's content frame; show reads it, so it must be set before show is
     * called.
     */
    private ViewGroup root;

    private String show(String step) {
        StringBuilder sb = new StringBuilder(step + ": root holds");
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Any child that is not a WebView is reported as "splash", so a third kind of view
            // would also print as splash.
            sb.append(' ').append(child instanceof WebView ? "web view" : "splash")
                    .append(child.getVisibility() == View.VISIBLE ? "" : " (hidden)");
        }
        if (root.getChildCount() == 0) {
            sb.append(" nothing");
        }
        // The latest dialog may be of another type or already dismissed; only a ProgressDialog
        // that is showing adds the title and progress text.
        ProgressDialog pd = ShadowDialog.getLatestDialog() instanceof ProgressDialog ? (ProgressDialog) ShadowDialog.getLatestDialog() : null;
        if (pd != null && pd.isShowing()) {
            sb.append("; progress dialog \"").append(shadowOf(pd).getTitle()).append("\" ").append(shadowOf(pd).getMessage());
        }
        System.out.println(sb);
        return sb.toString();
    }

    private void nextStep() {
        // Moves the main looper's clock forward by SDK.STEP_MS and runs every task due in that
        // time; the assertions expect one start-up step per call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SDK.STEP_MS));
    }

    @Test
    public void launcherStartsTheWebAppAndItsStopRemovesTheView() {
        ActivityController<WebAppActivity> controller = Robolectric.buildActivity(WebAppActivity.class).setup();
        // The activity puts a single container into android.R.id.content, and the splash and web
        // view are added to that container.
        root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("started: root holds splash", show("started"));
        assertNotNull(root.getChildAt(0).getBackground());
        assertTrue(RInformation.DRAWABLE_SPLASH != 0);

        nextStep();
        // The web view is added hidden at index 0, so the splash stays in front until the page
        // finishes.
        assertEquals("web view ready: root holds web view (hidden) splash", show("web view ready"));
        WebView web = (WebView) root.getChildAt(0);
        nextStep();
        assertEquals("page started: root holds web view (hidden) splash; progress dialog \"加载中\" 0/100", show("page started"));
        assertEquals("http://www.baidu.com", shadowOf(web).getLastLoadedUrl());
        nextStep();
        // Progress goes 0, then 50, then 100 out of 100, one value per step.
        assertTrue(show("progress").endsWith("50/100"));
        nextStep();
        assertTrue(show("progress").endsWith("100/100"));
        nextStep();
        // Once the page finishes, the splash is removed and the same web view, now visible, is the
        // only child.
        assertEquals("page finished: root holds web view", show("page finished"));
        assertSame(web, root.getChildAt(0));

        // Destroying the activity empties the container, so show reports "nothing".
        controller.pause().stop().destroy();
        assertEquals("stopped: root holds nothing", show("stopped"));
    }

    @Test
    public void weChatCallbackPageStarts() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        assertFalse(entry.isFinishing());
    }
}
