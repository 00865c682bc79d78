/*
 * Stand-in for Capacitor's Bridge (see README). It creates the WebView and the registered
 * plugins, loads index.html from the directory in CapWebViewSettings' serverBasePath, or the
 * APK's assets/public when that is empty, and takes the page's plugin calls through one
 * JavaScript interface, "androidBridge": postMessage('{"pluginId", "methodName", "options",
 * "callbackId"}'). Each answer goes back to the page as window.Capacitor.fromNative(result).
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        webView = new CapacitorWebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + pluginClass.getName(), e);
            }
        }
        webView.addJavascriptInterface(this, "androidBridge");
        webView.loadUrl(startUrl());
    }

    private String startUrl() {
        String base = activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
            .getString("serverBasePath", "");
        // Capacitor's own bridge serves the page from a local HTTP(S) server origin; this stub
        // loads index.html directly as a file: URL.
        if (base == null || base.isEmpty()) return "file:///android_asset/public/index.html";
        return Uri.fromFile(new File(base, "index.html")).toString();
    }

    public WebView getWebView() {
        return webView;
    }

    Activity getActivity() {
        return activity;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        String callbackId = "";
        try {
            JSObject msg = new JSObject(message);
            callbackId = msg.optString("callbackId");
            Plugin plugin = plugins.get(msg.optString("pluginId"));
            if (plugin == null) {
                answer(callbackId, false, new JSObject().put("message", "plugin not implemented"));
                return;
            }
            Method method = plugin.getClass().getMethod(msg.optString("methodName"), PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
            JSONObject given = msg.optJSONObject("options");
            JSObject options = new JSObject(given == null ? "{}" : given.toString());
            // Here the plugin method runs at once on the calling thread, while Capacitor's bridge
            // queues plugin calls on its own background thread.
            method.invoke(plugin, new PluginCall(this, callbackId, options));
        } catch (NoSuchMethodException e) {
            answer(callbackId, false, new JSObject().put("message", "method not implemented"));
        } catch (InvocationTargetException e) {
            answer(callbackId, false, new JSObject().put("message", String.valueOf(e.getCause())));
        } catch (JSONException | IllegalAccessException e) {
            answer(callbackId, false, new JSObject().put("message", String.valueOf(e)));
        }
    }

    void answer(String callbackId, boolean success, JSObject data) {
        JSObject result = new JSObject().put("callbackId", callbackId).put("success", success);
        try {
            result.put(success ? "data" : "error", data);
        } catch (JSONException ignored) {}
        String script = "window.Capacitor.fromNative(" + result + ")";
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }
}
