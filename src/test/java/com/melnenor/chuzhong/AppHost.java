/*
 * Starts the app on its host here, Robolectric, and prints the page that the bridge loaded:
 * mvn -q test -Dtest=AppHost (see README).
 */
package com.melnenor.chuzhong;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
