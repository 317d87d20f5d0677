/*
 * Stand-in for Capacitor's Plugin base class: Bridge hands it the context and carries its events to
 * the web view.
 */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Bridge bridge;
    String pluginId;

    public Context getContext() {
        return bridge.getContext();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.sendEvent(pluginId, eventName, data);
    }
}
