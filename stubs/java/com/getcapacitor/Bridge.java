/*
 * Stand-in for Capacitor's runtime bridge (the host program is not rebuilt here). It takes the
 * messages that the web layer sends as JSON, invokes the plug-in method they name, and sends every
 * reply and event to the web view as JSON.
 */
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

public class Bridge {
    private final Context context;
    private final Consumer<String> webView;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public Bridge(Context context, Consumer<String> webView) {
        this.context = context;
        this.webView = webView;
    }

    public Context getContext() {
        return context;
    }

    public void registerPlugin(Class<? extends Plugin> type) {
        try {
            Plugin plugin = type.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugin.pluginId = type.getAnnotation(CapacitorPlugin.class).name();
            plugins.put(plugin.pluginId, plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void post(String json) {
        String callbackId = null, pluginId = null, methodName = null;
        try {
            JSONObject message = new JSONObject(json);
            callbackId = message.optString("callbackId", null);
            pluginId = message.optString("pluginId", null);
            methodName = message.optString("methodName", null);
            JSONObject options = message.optJSONObject("options");
            PluginCall call = new PluginCall(this, callbackId, pluginId, methodName,
                    options == null ? new JSONObject() : options);
            Plugin plugin = pluginId == null ? null : plugins.get(pluginId);
            if (plugin == null) {
                call.reject("Plugin " + pluginId + " does not exist");
                return;
            }
            Method method = findMethod(plugin.getClass(), methodName);
            if (method == null) {
                call.reject("Method " + methodName + " does not exist on plugin " + pluginId);
                return;
            }
            try {
                // The plugin method runs at once on the thread that called post; Capacitor runs
                // plugin methods on its own background handler thread.
                method.invoke(plugin, call);
            } catch (InvocationTargetException e) {
                call.reject(String.valueOf(e.getCause()));
            }
        } catch (Exception e) {
            reply(callbackId, pluginId, methodName, false, "error", new JSObject().put("message", String.valueOf(e)));
        }
    }

    private static Method findMethod(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(PluginMethod.class)
                    && method.getParameterCount() == 1 && method.getParameterTypes()[0] == PluginCall.class) {
                return method;
            }
        }
        return null;
    }

    void reply(String callbackId, String pluginId, String methodName, boolean success, String key, JSObject body) {
        webView.accept(new JSObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("success", success).put(key, body).toString());
    }

    void sendEvent(String pluginId, String eventName, JSObject data) {
        webView.accept(new JSObject().put("pluginId", pluginId).put("eventName", eventName).put("data", data).toString());
    }
}
