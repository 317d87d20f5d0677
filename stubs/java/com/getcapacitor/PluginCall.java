/*
 * Stand-in for Capacitor's PluginCall: the options of one call from the web layer, settled once
 * with a reply that Bridge sends back to the web view.
 */
package com.getcapacitor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Only the first resolve or reject is sent in this stub, because settled turns later ones into
 * no-ops; Capacitor's PluginCall has no such one-shot guard, so a kept-alive call there can
 * resolve again.
 */
public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final String pluginId;
    private final String methodName;
    private final JSONObject options;
    private final AtomicBoolean settled = new AtomicBoolean();

    PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSONObject options) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.options = options;
    }

    private Object value(String name) {
        Object value = options.opt(name);
        return value == JSONObject.NULL ? null : value;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = value(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = value(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = value(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Double getDouble(String name) {
        Object value = value(name);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        if (settled.compareAndSet(false, true)) {
            bridge.reply(callbackId, pluginId, methodName, true, "data", data);
        }
    }

    public void reject(String message) {
        if (settled.compareAndSet(false, true)) {
            bridge.reply(callbackId, pluginId, methodName, false, "error", new JSObject().put("message", message));
        }
    }
}
