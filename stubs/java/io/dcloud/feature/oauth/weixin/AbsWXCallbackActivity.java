/*
 * Stand-in for the web-app core (not available here): only the members this app calls.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

/** Base of the WeChat login and share callback page. */
public class AbsWXCallbackActivity extends Activity {
}
