/*
 * Stand-in for the web-app core (not available here): only the members this app calls.
 */
package io.dcloud.common.DHInterface;

public interface ICore {

    interface ICoreStatusListener {
        void onCoreReady(ICore coreHandler);

        void onCoreInitEnd(ICore coreHandler);

        boolean onCoreStop();
    }
}
