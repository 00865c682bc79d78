/*
 * Stand-in for Capacitor's JSObject (see README): a JSONObject whose puts throw no checked
 * exception.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capacitor's JSObject also wraps long, double and Object puts; here those still throw.
 */
public class JSObject extends JSONObject {

    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        try { super.put(key, value); } catch (JSONException ignored) {}
        return this;
    }

    @Override
    public JSObject put(String key, int value) {
        try { super.put(key, value); } catch (JSONException ignored) {}
        return this;
    }

    public JSObject put(String key, String value) {
        try { super.put(key, value); } catch (JSONException ignored) {}
        return this;
    }
}
