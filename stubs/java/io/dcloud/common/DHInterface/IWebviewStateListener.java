/*
 * Stand-in for the web-app core (not available here): only the members this app calls.
 */
package io.dcloud.common.DHInterface;

public interface IWebviewStateListener {
    int ON_WEBVIEW_READY = 0;
    int ON_PAGE_STARTED = 1;
    int ON_PROGRESS_CHANGED = 2;
    int ON_PAGE_FINISHED = 3;

    Object onCallBack(int pType, Object pArgs);
}
