/*
 * Stand-in for Capacitor's PluginCall (see README): one call from the page, with its options;
 * resolve and reject send the answer back to the page through the bridge.
 */
package com.getcapacitor;

public class PluginCall {

    private final Bridge bridge;
    private final String callbackId;
    private final JSObject options;

    PluginCall(Bridge bridge, String callbackId, JSObject options) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.options = options;
    }

    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve(JSObject data) {
        bridge.answer(callbackId, true, data);
    }

    public void reject(String message) {
        bridge.answer(callbackId, false, new JSObject().put("message", message));
    }
}
