package com.QuareTo.integrate;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.dcloud.WebAppCore;

/**
 * Launcher: starts the web-app core with a WebappModeListener on the root view.
 */
public class WebAppActivity extends Activity {
	/**
	 * Assigned in onCreate and stopped in onDestroy before the activity's own teardown.
	 */
	private WebAppCore core;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout rootView = new FrameLayout(this);
		setContentView(rootView);
		// The listener receives the root frame that was just set as content.
		core = WebAppCore.start(new WebappModeListener(this, rootView));
	}

	@Override
	protected void onDestroy() {
		core.stop();
		super.onDestroy();
	}
}
