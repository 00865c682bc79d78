/*
 * Drives the JNUpdate plugin through the bridge's JavaScript interface with Page.call, as the page
 * would. It checks both the answers and their effects: the keys in the plugin's preferences,
 * Capacitor's stored base path, the intents the activity starts and the URL a fresh launch loads.
 * Tests seed state by writing preferences or bundle directories directly, then call the plugin.
 * Many then relaunch with Page.launch, because some effects, such as promotion of a pending
 * bundle, show only at the next start. data and error fail the test when the answer's success flag
 * is not the one expected.
 */
package com.melnenor.chuzhong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class JNUpdatePluginTest {

    /**
     * The plugin's own preferences file, got through JNUpdatePlugin.prefs, so the test reads and
     * seeds the same pending path, boot-failure count and orientation that the plugin uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences jn = JNUpdatePlugin.prefs(app);

    /**
     * Fails with the whole answer as its message unless success is true, then returns the data
     * payload that a succeeding call carries.
     */
    private static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /**
     * Counterpart of data for failing calls: asserts that success is false and returns
     * error.message, the text the plugin rejected with.
     */
    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void ackStartupKeepsTheBundleAtTheNextLaunch() throws Exception {
        // Launching with a base path counts one unacknowledged start, so ackStartup must bring
        // KEY_BOOT_FAILS back to 0. Without it the second launch below would fall back to the
        // built-in page and empty the base path, as MainActivityTest shows.
        String dir = Page.bundle("1-1", true);
        Page.setBasePath(dir);
        assertTrue(data(Page.call(Page.launch(), "ackStartup", "{}")).getBoolean("ok"));
        assertEquals(0, jn.getInt(JNUpdatePlugin.KEY_BOOT_FAILS, -1));
        Page.launch();
        assertEquals(dir, Page.basePath());
    }

    @Test
    public void scheduleUpdateStoresOnlyABundleWithIndex() throws Exception {
        MainActivity activity = Page.launch();
        // good has index.html and bare has none, so the two split the accepted case from the
        // refused one.
        String good = Page.bundle("1-1", true), bare = Page.bundle("1-2", false);
        assertEquals(good, data(Page.call(activity, "scheduleUpdate", "{\"path\":\"" + good + "\"}")).getString("path"));
        // A bundle without index.html is refused inside a successful answer, with ok false and a
        // reason naming the path, not through the error channel.
        JSONObject missing = data(Page.call(activity, "scheduleUpdate", "{\"path\":\"" + bare + "\"}"));
        assertFalse(missing.getBoolean("ok"));
        assertEquals("index.html not found in " + bare, missing.getString("reason"));
        // The refused call leaves the earlier scheduled path in place.
        assertEquals(good, jn.getString(JNUpdatePlugin.KEY_PENDING, ""));
        // The next start promotes the pending bundle and serves its index.html.
        assertTrue(Page.loadedUrl(Page.launch()).endsWith(good + "/index.html"));

        // Seeded again because the launch above consumed the pending key when it promoted the
        // bundle.
        jn.edit().putString(JNUpdatePlugin.KEY_PENDING, good).commit();
        // Options with no path are refused with the reason empty path, yet they still remove an
        // update that was already pending, so an empty call clears the schedule.
        JSONObject empty = data(Page.call(activity, "scheduleUpdate", "{}"));
        assertEquals("empty path", empty.getString("reason"));
        assertFalse(jn.contains(JNUpdatePlugin.KEY_PENDING));
    }

    @Test
    public void applyNowSwitchesAndRestartsIntoTheNewBundle() throws Exception {
        MainActivity activity = Page.launch();
        // With nothing pending, applyNow answers with a reason instead of switching.
        assertEquals("没有待生效的更新包", data(Page.call(activity, "applyNow", "{}")).getString("reason"));

        String dir = Page.bundle("1-1", true);
        // A non-zero boot-failure count is seeded to check that applying resets it.
        jn.edit().putString(JNUpdatePlugin.KEY_PENDING, dir).putInt(JNUpdatePlugin.KEY_BOOT_FAILS, 1).commit();
        // The switch happens at once, before any restart: the base path is set, the pending key
        // removed and the count reset.
        assertTrue(data(Page.call(activity, "applyNow", "{}")).getBoolean("ok"));
        assertEquals(dir, Page.basePath());
        assertFalse(jn.contains(JNUpdatePlugin.KEY_PENDING));
        assertEquals(0, jn.getInt(JNUpdatePlugin.KEY_BOOT_FAILS, -1));
        // The restart is posted with a delay, so nothing has been started yet.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Advancing the main looper by 600 ms runs the delayed restart; a delay longer than that
        // would leave getNextStartedActivity null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly CLEAR_TASK and NEW_TASK, so the old task is dropped and the
        // activity starts in a fresh one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        assertTrue(activity.isFinishing());
        // Replaying the restart intent shows that the new start serves the applied bundle.
        assertTrue(Page.loadedUrl(Page.launch(restart)).endsWith(dir + "/index.html"));
    }

    @Test
    public void resetReturnsToTheBuiltinPage() throws Exception {
        // One bundle in use and another pending make sure that reset clears both.
        Page.setBasePath(Page.bundle("1-1", true));
        MainActivity activity = Page.launch();
        jn.edit().putString(JNUpdatePlugin.KEY_PENDING, Page.bundle("1-2", true)).commit();
        assertTrue(data(Page.call(activity, "reset", "{}")).getBoolean("ok"));
        assertFalse(jn.contains(JNUpdatePlugin.KEY_PENDING));
        assertEquals(0, jn.getInt(JNUpdatePlugin.KEY_BOOT_FAILS, -1));
        // After reset, a fresh start serves the page packaged in the APK assets.
        assertEquals("file:///android_asset/public/index.html", Page.loadedUrl(Page.launch()));
    }

    @Test
    public void infoReportsStateAndApkVersion() throws Exception {
        String dir = Page.bundle("1-1", true);
        Page.setBasePath(dir);
        MainActivity activity = Page.launch();
        // An arbitrary string: info reports the stored value as it is.
        jn.edit().putString(JNUpdatePlugin.KEY_PENDING, "/p").commit();
        JSONObject info = data(Page.call(activity, "info", "{}"));
        assertEquals("/p", info.getString("pending"));
        // The count is 1 because the launch above, made with a base path, counted one
        // unacknowledged start.
        assertEquals(1, info.getInt("bootFails"));
        assertEquals(dir, info.getString("basePath"));
        assertEquals(app.getFilesDir().getAbsolutePath(), info.getString("filesDir"));
        // apkVersion has the same major-minor form as the pkg-<version> bundle folders.
        assertEquals("1-0", info.getString("apkVersion"));
    }

    @Test
    public void openExternalOpensOnlyWebLinks() throws Exception {
        MainActivity activity = Page.launch();
        // Spaces before and after the URL are trimmed before it is opened, as the data string
        // checked below shows.
        assertTrue(data(Page.call(activity, "openExternal", "{\"url\":\" https://example.org/a \"}")).getBoolean("ok"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        // The test requires NEW_TASK among the flags, so the browser runs in its own task.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Non-web schemes such as file: fail through the error channel, unlike scheduleUpdate,
        // which answers with ok false.
        assertEquals("只支持 http/https 链接", error(Page.call(activity, "openExternal", "{\"url\":\"file:///x\"}")));
        // With activity checking on, Robolectric's startActivity throws when nothing resolves the
        // intent, which models a device without a browser.
        shadowOf(app).checkActivities(true);
        // The plugin is expected to catch that exception and report it as an error with a fixed
        // prefix.
        assertTrue(error(Page.call(activity, "openExternal", "{\"url\":\"http://a\"}")).startsWith("没有可用的浏览器："));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setOrientationAppliesAndIsKeptForTheNextStart() throws Exception {
        MainActivity activity = Page.launch();
        assertEquals("portrait", data(Page.call(activity, "setOrientation", "{\"mode\":\"portrait\"}")).getString("mode"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, Page.launch().getRequestedOrientation());
    }

    /**
     * Same encoding as the PDF writer's hex strings, without the angle brackets: JN gives
     * 004A004E.
     */
    private static String utf16Hex(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) out.append(String.format("%04X", (int) c));
        return out.toString();
    }

    @Test
    public void exportPdfWritesThePageAndSharesItThroughTheFileProvider() throws Exception {
        MainActivity activity = Page.launch();
        // A stale file in cache/export checks that each export clears the folder before it writes.
        File export = new File(app.getCacheDir(), "export");
        export.mkdirs();
        File old = new File(export, "JN-1.pdf");
        old.createNewFile();
        // With a jobName, the PDF title is that name; with no options, the default title given in
        // titles is used.
        String[] options = {"{\"jobName\":\"卷一\"}", "{}"};
        String[] titles = {"卷一", "JN练习册-练习卷"};
        // Two rounds: because old then points to the first round's PDF, the second round also
        // checks that this PDF is removed.
        for (int i = 0; i < 2; i++) {
            File pdf = new File(data(Page.call(activity, "exportPdf", options[i])).getString("path"));
            assertEquals(export, pdf.getParentFile());
            assertFalse(old.exists());
            assertEquals(1, export.list().length);
            // US-ASCII is enough because the PDF writer emits only ASCII and writes text as hex.
            String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
            assertTrue(text.startsWith("%PDF-") && text.endsWith("%%EOF\n"));
            // The built-in page's text reaches the PDF as a hex string drawn with Tj.
            assertTrue(text.contains("<" + utf16Hex("JN练习册") + "> Tj"));
            // The title is FEFF followed by UTF-16 hex, the PDF form of a Unicode string.
            assertTrue(text.contains("/Title <FEFF" + utf16Hex(titles[i]) + ">"));

            // The chooser wraps the share intent; only its type, its read-permission flag and its
            // stream URI are checked.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("application/pdf", send.getType());
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The URI goes through the app's FileProvider authority and its export path name, so
            // the receiving app can read the file with the granted permission.
            assertEquals("content://com.melnenor.chuzhong.fileprovider/export/" + pdf.getName(), uri.toString());
            old = pdf;
        }
    }

    @Test
    public void exportPdfRejectsWhenTheExportFolderIsAFile() throws Exception {
        MainActivity activity = Page.launch();
        // A plain file where the export folder should be makes the export fail.
        new File(app.getCacheDir(), "export").createNewFile();
        // The failure comes back as an error with a fixed prefix, and nothing is shared.
        assertTrue(error(Page.call(activity, "exportPdf", "{}")).startsWith("导出失败："));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
