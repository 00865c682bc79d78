/*
 * Checks what a fresh MainActivity start decides from stored state, and how it handles back
 * presses. Each test seeds Capacitor's base path through Page or the plugin's preferences,
 * launches, and reads the URL the WebView loaded. A bundle is kept only if it is not older than
 * the APK and has index.html, and a pending bundle is promoted under the same rules. A start that
 * goes unacknowledged makes the next start fall back to the built-in page. Orientation comes from
 * the saved mode or, without one, from screen width, and leaving needs two back presses that the
 * page does not handle within two seconds.
 */
package com.melnenor.chuzhong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.ValueCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the bridge loads when no base path is stored.
     */
    private static final String BUILTIN = "file:///android_asset/public/index.html";

    private final SharedPreferences jn = JNUpdatePlugin.prefs(RuntimeEnvironment.getApplication());

    private static String served(String dir) {
        return "file://" + new File(dir, "index.html").getAbsolutePath();
    }

    @Test
    public void startsWithBuiltinPageAndJNUpdateOnTheBridge() throws Exception {
        MainActivity activity = Page.launch();
        assertEquals(BUILTIN, Page.loadedUrl(activity));
        assertTrue(Page.call(activity, "info", "{}").getBoolean("success"));
    }

    @Test
    public void bundleOlderThanApkIsDroppedOthersStay() throws Exception {
        // A directory outside ota/pkg-<version> carries no version, and it is still kept.
        File plain = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plain");
        plain.mkdirs();
        new File(plain, "index.html").createNewFile();
        String[] kept = {Page.bundle("1-0", true), Page.bundle("1-1", true), plain.getAbsolutePath()};
        for (String dir : kept) {
            Page.setBasePath(dir);
            // Clearing the plugin's preferences resets the boot-failure count, so each launch is a
            // first unacknowledged start rather than a fallback.
            jn.edit().clear().commit();
            assertEquals(served(dir), Page.loadedUrl(Page.launch()));
            assertEquals(dir, Page.basePath());
        }
        // 0-9 is older than the APK's 1-0, so the bundle is dropped and the stored base path is
        // emptied.
        Page.setBasePath(Page.bundle("0-9", true));
        assertEquals(BUILTIN, Page.loadedUrl(Page.launch()));
        assertEquals("", Page.basePath());
    }

    @Test
    public void pendingBundleIsPromotedUnlessOlderOrWithoutIndex() throws Exception {
        String good = Page.bundle("1-1", true);
        // One pending bundle is older than the APK and the other lacks index.html; either one is
        // discarded and the pending key removed.
        for (String bad : new String[]{Page.bundle("0-9", true), Page.bundle("2-0", false)}) {
            jn.edit().putString(JNUpdatePlugin.KEY_PENDING, bad).commit();
            assertEquals(BUILTIN, Page.loadedUrl(Page.launch()));
            assertFalse(jn.contains(JNUpdatePlugin.KEY_PENDING));
        }
        jn.edit().putString(JNUpdatePlugin.KEY_PENDING, good).commit();
        // A valid pending bundle becomes the base path at start, and the key is consumed.
        assertEquals(served(good), Page.loadedUrl(Page.launch()));
        assertEquals(good, Page.basePath());
        assertFalse(jn.contains(JNUpdatePlugin.KEY_PENDING));
    }

    @Test
    public void secondUnacknowledgedLaunchOrMissingIndexFallsBack() throws Exception {
        String dir = Page.bundle("1-1", true);
        Page.setBasePath(dir);
        assertEquals(served(dir), Page.loadedUrl(Page.launch()));
        // The first start on a bundle counts one failure, which only ackStartup clears.
        assertEquals(1, jn.getInt(JNUpdatePlugin.KEY_BOOT_FAILS, 0));
        // A second start without acknowledgement falls back, empties the base path and resets the
        // count.
        assertEquals(BUILTIN, Page.loadedUrl(Page.launch()));
        assertEquals("", Page.basePath());
        assertEquals(0, jn.getInt(JNUpdatePlugin.KEY_BOOT_FAILS, -1));

        // A base path with no index.html falls back at the very first start.
        Page.setBasePath(Page.bundle("1-2", false));
        assertEquals(BUILTIN, Page.loadedUrl(Page.launch()));
        assertEquals("", Page.basePath());
    }

    @Test
    public void orientationFollowsSavedModeElseLargeScreenGoesLandscape() {
        // Default qualifiers with no saved mode leave the orientation unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, Page.launch().getRequestedOrientation());
        // sw600dp stays in force for the later launches in this test, so the loop below checks
        // that a saved mode, auto included, wins over screen size.
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, Page.launch().getRequestedOrientation());
        String[] modes = {"auto", "portrait", "landscape"};
        int[] expected = {ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE};
        for (int i = 0; i < modes.length; i++) {
            jn.edit().putString(JNUpdatePlugin.KEY_ORIENT, modes[i]).commit();
            assertEquals(modes[i], expected[i], Page.launch().getRequestedOrientation());
        }
    }

    /**
     * Back asks the page through window.kbBack; the callback receives the script's JSON result,
     * which this helper feeds in as kbBackResult.
     */
    private static void pressBack(MainActivity activity, String kbBackResult) {
        activity.onBackPressed();
        ValueCallback<String> callback = Page.web(activity).getLastEvaluatedJavascriptCallback();
        assertTrue(Page.web(activity).getLastEvaluatedJavascript().contains("window.kbBack"));
        callback.onReceiveValue(kbBackResult);
    }

    @Test
    public void backGoesToPageFirstThenNeedsTwoPressesWithinTwoSeconds() {
        MainActivity activity = Page.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Both 1 and the JSON string "1" count as handled by the page: no toast and no finish.
        pressBack(activity, "1");
        pressBack(activity, "\"1\"");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // An unhandled back press shows the exit hint and opens the two-second window.
        pressBack(activity, "0");
        assertEquals("再按一次返回退出", ShadowToast.getTextOfLatestToast());
        // 2100 ms is past the window, so the next unhandled press shows a second hint instead of
        // exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        pressBack(activity, "0");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // 1500 ms is inside the window; null, as when kbBack is absent, counts as unhandled, so
        // the activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        pressBack(activity, "null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutWebViewFinishesAtOnce() {
        // Without setup, onCreate never runs, so there is no bridge to ask and back finishes the
        // activity directly.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
