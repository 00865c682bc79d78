/*
 * Decides, before the Capacitor bridge is created, which web bundle directory serverBasePath
 * points to. Three steps run in a fixed order: drop an installed bundle older than the APK,
 * promote a pending path unless it is older, and count launches not yet acknowledged by
 * ackStartup, falling back to built-in assets when the bundle looks broken. Back presses go first
 * to the page's kbBack hook, then to a press-twice-to-exit check.
 */
package com.melnenor.chuzhong;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.io.File;

public class MainActivity extends BridgeActivity {

    /**
     * The guard counts the current launch, so 2 lets one unacknowledged launch through and reverts
     * on the second.
     */
    private static final int MAX_BOOT_FAILS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 版本对齐最先执行：apk 版本比已装 ota 包新就丢弃 ota（回退到 apk 自带），下面的 guard 才读到干净状态
        reconcileBuiltinVersion();
        applyScheduledUpdate();
        guardAgainstBrokenBundle();
        // Plugin registration and the preference writes above come before super.onCreate, where
        // the bridge is built; apply() updates memory at once, so later reads see the new values.
        registerPlugin(JNUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        applyOrientation();
        registerBackHandler();
    }

    /** 根据 JNUpdate SharedPrefs 里 orientMode 的设置决定初始方向；未设置时大屏（sw ≥ 600dp）默认横屏 */
    private void applyOrientation() {
        String mode = getSharedPreferences(JNUpdatePlugin.PREFS, MODE_PRIVATE)
            .getString(JNUpdatePlugin.KEY_ORIENT, "");
        // With nothing saved, screens whose smallest width is 600dp or more lock to sensor
        // landscape and smaller ones are left as they are. A saved "auto" reaches UNSPECIFIED
        // below and so skips this default.
        if (mode == null || mode.isEmpty()) {
            if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
                setRequestedOrientation(
                    android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                );
            }
            return;
        }
        if ("landscape".equals(mode)) {
            setRequestedOrientation(
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            );
        } else if ("portrait".equals(mode)) {
            setRequestedOrientation(
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            );
        } else {
            setRequestedOrientation(
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            );
        }
    }

    /** 注册返回手势回调（Android 13+）+ 兜底 onBackPressed（老机型） */
    private void registerBackHandler() {
        // On API 33 and above, back gestures come through this callback; a Throwable during
        // registration is swallowed, which leaves only onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleBackKey
                );
            } catch (Throwable ignore) {}
        }
    }

    @Override
    public void onBackPressed() {
        // Android 12 及以下的旧机型走这里
        handleBackKey();
    }

    private long lastBackAt = 0L;

    /** 先把返回键交给 JS 的 kbBack，没人消费才走"再按一次退出"。WebView 不可用时直接 finish。 */
    private void handleBackKey() {
        WebView wv = null;
        try { wv = getBridge() != null ? getBridge().getWebView() : null; } catch (Throwable ignore) {}
        if (wv == null) {
            // WebView 还没起来，直接退出
            finish();
            return;
        }
        wv.evaluateJavascript(
            "(function(){try{return (window.kbBack && window.kbBack())?1:0;}catch(e){return 0;}})()",
            value -> {
                // evaluateJavascript returns the result JSON-encoded, so a number 1 arrives as "1"
                // and a string "1" arrives as "\"1\"". Both count as consumed; anything else does
                // not, including a throw inside kbBack, which the script turns into 0.
                boolean consumed = "1".equals(value) || "\"1\"".equals(value);
                if (consumed) return;
                // kbBack 没有消费：2 秒内再按一次才真正退出
                askExitTwice();
            }
        );
    }

    private void askExitTwice() {
        long now = SystemClock.elapsedRealtime();
        // Example: presses at elapsed times 10000 and 11500 ms differ by 1500 < 2000, so the
        // Activity finishes. A later press at 12500 would differ by 2500, which shows the toast
        // and restarts the window.
        if (now - lastBackAt < 2000) {
            lastBackAt = 0;
            finish();
        } else {
            lastBackAt = now;
            Toast.makeText(this, "再按一次返回退出", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 版本对齐：当前 apk 版本比 serverBasePath 指向的 ota 包版本新 → 清掉 serverBasePath，回退到 apk 自带资源。
     */
    private void reconcileBuiltinVersion() {
        SharedPreferences cap = getSharedPreferences(JNUpdatePlugin.CAP_PREFS, MODE_PRIVATE);
        String base = cap.getString(JNUpdatePlugin.CAP_KEY_BASE, "");
        if (base == null || base.isEmpty()) return;

        String otaVer = otaVersionFromPath(base);
        // A path without a pkg- segment is never compared and stays in use, and so does any path
        // when the APK version is unknown.
        if (otaVer == null) return;
        String apkVer = apkVer();
        if (apkVer.isEmpty()) return;
        // Only a strictly newer APK clears the path. With the APK at "2-5" and the bundle at
        // "2-3", the first parts tie and 5 > 3, so serverBasePath is emptied; equal versions keep
        // the bundle.
        if (compareVersion(apkVer, otaVer) > 0) {
            cap.edit().putString(JNUpdatePlugin.CAP_KEY_BASE, "").apply();
        }
    }

    /** 从 ota 包路径（.../pkg-<版本>/...）解析版本号。无/非法返回 null */
    private String otaVersionFromPath(String path) {
        if (path == null) return null;
        String p = path.replace('\\', '/');
        // The last "/ota/pkg-" is preferred, then the last "/pkg-". For "/x/ota/pkg-12-3/www",
        // start lands after "pkg-" and end at the next '/', giving "12-3"; a path ending in "pkg-"
        // gives null.
        int idx = p.lastIndexOf("/ota/pkg-");
        if (idx < 0) idx = p.lastIndexOf("/pkg-");
        if (idx < 0) return null;
        int start = p.indexOf("pkg-", idx) + "pkg-".length();
        int end = p.indexOf('/', start);
        String ver = end < 0 ? p.substring(start) : p.substring(start, end);
        return ver == null || ver.isEmpty() ? null : ver;
    }

    /** 当前 apk 的 versionName，取不到返回空串 */
    private String apkVer() {
        try {
            Context c = getApplicationContext();
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private String normalizeVer(String v) {
        if (v == null) return "";
        // 只保留数字和 '-'
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            // Dots and letters are dropped, so "1.2.3-beta4" becomes "123-4", which merges the
            // dotted parts into one number.
            if ((ch >= '0' && ch <= '9') || ch == '-') sb.append(ch);
        }
        return sb.toString();
    }

    /** 返回 -1 / 0 / 1。先比 '-' 分隔的第一段数字，相同再比第二段。 */
    private int compareVersion(String a, String b) {
        String na = normalizeVer(a), nb = normalizeVer(b);
        long da = partToLong(na, 0), db = partToLong(nb, 0);
        if (da != db) return Long.compare(da, db);
        long ta = partToLong(na, 1), tb = partToLong(nb, 1);
        return Long.compare(ta, tb);
    }

    private long partToLong(String norm, int part) {
        if (norm == null || norm.isEmpty()) return 0;
        // A missing part, an empty part such as one from a leading '-', or a number too large for
        // long each count as 0, so "5" equals "5-0".
        String[] parts = norm.split("-");
        if (part >= parts.length) return 0;
        try { return Long.parseLong(parts[part]); } catch (Exception e) { return 0L; }
    }

    /**
     * 把 scheduleUpdate 登记的待生效路径切成 serverBasePath；比当前 apk 版本旧的包直接丢弃。
     */
    private void applyScheduledUpdate() {
        SharedPreferences jn = getSharedPreferences(JNUpdatePlugin.PREFS, MODE_PRIVATE);
        String pending = jn.getString(JNUpdatePlugin.KEY_PENDING, "");
        if (pending == null || pending.isEmpty()) return;

        String pendVer = otaVersionFromPath(pending);
        if (pendVer != null) {
            String apkVer = apkVer();
            // A pending bundle older than the APK is dropped; equal or newer versions, and paths
            // with no version, continue.
            if (!apkVer.isEmpty() && compareVersion(pendVer, apkVer) < 0) {
                jn.edit().remove(JNUpdatePlugin.KEY_PENDING).apply();
                return;
            }
        }
        // If index.html is missing, the path is dropped without switching; the pending key is
        // removed in every case, so each scheduled path is tried once.
        if (new File(pending, "index.html").exists()) {
            getSharedPreferences(JNUpdatePlugin.CAP_PREFS, MODE_PRIVATE).edit()
                .putString(JNUpdatePlugin.CAP_KEY_BASE, pending).apply();
        }
        jn.edit().remove(JNUpdatePlugin.KEY_PENDING).apply();
    }

    /**
     * 坏 bundle 自愈：index.html 缺失或启动未确认次数到阈值 → 清掉 serverBasePath，回退到 apk 自带资源。
     */
    private void guardAgainstBrokenBundle() {
        SharedPreferences cap = getSharedPreferences(JNUpdatePlugin.CAP_PREFS, MODE_PRIVATE);
        String base = cap.getString(JNUpdatePlugin.CAP_KEY_BASE, "");
        if (base == null || base.isEmpty()) return;

        SharedPreferences jn = getSharedPreferences(JNUpdatePlugin.PREFS, MODE_PRIVATE);
        int fails = jn.getInt(JNUpdatePlugin.KEY_BOOT_FAILS, 0) + 1;
        File idx = new File(base, "index.html");
        boolean broken = !idx.exists() || fails >= MAX_BOOT_FAILS;

        if (broken) {
            // Falling back also zeroes the counter so a later bundle starts from a clean count.
            cap.edit().putString(JNUpdatePlugin.CAP_KEY_BASE, "").apply();
            jn.edit().putInt(JNUpdatePlugin.KEY_BOOT_FAILS, 0).apply();
        } else {
            jn.edit().putInt(JNUpdatePlugin.KEY_BOOT_FAILS, fails).apply();
        }
    }
}
