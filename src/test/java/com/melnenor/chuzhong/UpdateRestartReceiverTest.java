/*
 * Checks that UpdateRestartReceiver relaunches MainActivity and records a restart time in the
 * plugin's preferences for ACTION_MY_PACKAGE_REPLACED only.
 */
package com.melnenor.chuzhong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateRestartReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void packageReplacedRelaunchesTheAppOtherActionsDoNothing() {
        // An explicit PACKAGE_REPLACED broadcast reaches the receiver, yet it must neither start
        // anything nor record a time.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED).setClass(app, UpdateRestartReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(JNUpdatePlugin.prefs(app).contains(UpdateRestartReceiver.KEY_LAST_RESTART));

        // Taken before the broadcast, so the stored timestamp must be equal to it or later.
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(JNUpdatePlugin.prefs(app).getLong(UpdateRestartReceiver.KEY_LAST_RESTART, 0) >= before);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masked so that other flags may also be set, while both NEW_TASK and CLEAR_TOP must be.
        assertEquals(flags, launch.getFlags() & flags);
    }
}
