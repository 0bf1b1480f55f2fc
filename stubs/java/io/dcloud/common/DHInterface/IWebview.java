/*
 * Stand-in for the web-app core (not available here): only the members this app calls.
 */
package io.dcloud.common.DHInterface;

public interface IWebview {
    IApp obtainApp();

    String getOriginalUrl();

    void evalJS(String js);
}
