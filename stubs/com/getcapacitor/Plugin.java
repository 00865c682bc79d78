/*
 * Stand-in for Capacitor's Plugin base class (see README): gives a plugin its bridge, context and
 * activity.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    private Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }
}
