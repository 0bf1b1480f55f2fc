/*
 * Stand-in for the web-app core (not available here): what the launcher calls to start and stop
 * it. start tells the listener the core is ready, then that its init has ended.
 */
package io.dcloud;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.feature.internal.sdk.SDK;

public class WebAppCore implements ICore {
    private final ICore.ICoreStatusListener listener;

    private WebAppCore(ICore.ICoreStatusListener listener) {
        this.listener = listener;
    }

    public static WebAppCore start(ICore.ICoreStatusListener listener) {
        WebAppCore core = new WebAppCore(listener);
        listener.onCoreReady(core);
        listener.onCoreInitEnd(core);
        return core;
    }

    public boolean stop() {
        return SDK.stopAll(listener);
    }
}
