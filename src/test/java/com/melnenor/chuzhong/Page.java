/*
 * Activities come from Robolectric with setup, so the bridge is built and its start URL loaded
 * before a test looks at them. call reaches the plugin only through the androidBridge interface
 * and reads the answer back from the last script the WebView evaluated, so any later
 * evaluateJavascript replaces it. bundle, basePath and setBasePath shape the on-disk and stored
 * state that a launch reads.
 */
package com.melnenor.chuzhong;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;

/** Test helper: launches the app and talks to it as its page does, through the bridge. */
final class Page {

    private Page() {}

    /**
     * The default intent is a plain start; the Intent overload lets a test replay an intent the
     * app started, such as a restart.
     */
    static MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    static String loadedUrl(MainActivity activity) {
        return web(activity).getLastLoadedUrl();
    }

    /** Sends one JNUpdate call through the bridge's JavaScript interface; returns the page's answer. */
    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        // Reflection acts as the page here: the method must carry @JavascriptInterface, because
        // WebView exposes only annotated methods to scripts.
        Object bridge = web(activity).getJavascriptInterface("androidBridge");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        if (!post.isAnnotationPresent(JavascriptInterface.class)) throw new AssertionError("not exposed");
        // options is pasted in raw, so it must be JSON object text; the callback id is fixed.
        post.invoke(bridge, "{\"pluginId\":\"JNUpdate\",\"methodName\":\"" + method
            + "\",\"options\":" + options + ",\"callbackId\":\"7\"}");
        // Runs the tasks queued on the main looper, so an answer posted there is evaluated before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String script = web(activity).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        if (!script.startsWith(prefix)) throw new AssertionError(script);
        // Strips the prefix and the closing parenthesis: window.Capacitor.fromNative({...}) gives
        // {...}.
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    /** A bundle directory under files/ota/pkg-<version>/www, with an index.html when asked. */
    static String bundle(String version, boolean withIndex) throws IOException {
        // Version 1-1 gives files/ota/pkg-1-1/www; mkdirs also creates the parent directories.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ota/pkg-" + version + "/www");
        dir.mkdirs();
        // Without an index the directory exists but is empty, which is the case the app must
        // refuse.
        if (withIndex) try (FileWriter w = new FileWriter(new File(dir, "index.html"))) {
            w.write("<html><body><p>bundle " + version + "</p></body></html>");
        }
        return dir.getAbsolutePath();
    }

    /**
     * Gives an empty string when no base path is stored, the value that selects the built-in page.
     */
    static String basePath() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(JNUpdatePlugin.CAP_PREFS, Context.MODE_PRIVATE)
            .getString(JNUpdatePlugin.CAP_KEY_BASE, "");
    }

    static void setBasePath(String path) {
        // commit writes synchronously, so a launch right after sees the path.
        JNUpdatePlugin.capPrefs(RuntimeEnvironment.getApplication()).edit()
            .putString(JNUpdatePlugin.CAP_KEY_BASE, path).commit();
    }
}
