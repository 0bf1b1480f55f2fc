/*
 * Stand-in for the web-app core (not available here): only the members this app calls.
 */
package io.dcloud.common.DHInterface;

public interface IApp {

    IWebAppRootView obtainWebAppRootView();

    void setIAppStatusListener(IAppStatusListener listener);

    interface IAppStatusListener {
        boolean onStop();

        void onStart();

        void onPause(IApp old, IApp pNewApp);

        String onStoped(boolean isManual, String runningAppInfo);
    }
}
