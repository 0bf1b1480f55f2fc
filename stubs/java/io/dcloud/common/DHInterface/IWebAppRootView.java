/*
 * Stand-in for the web-app core (not available here): only the members this app calls.
 */
package io.dcloud.common.DHInterface;

import android.view.View;

public interface IWebAppRootView {
    View obtainMainView();
}
