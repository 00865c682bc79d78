/*
 * Gives the page a JS plugin, JNUpdate, that controls which local web bundle directory the app
 * serves, and also handles orientation, external links and PDF export. State lives in two
 * SharedPreferences files: the plugin's own holds the pending path, the unacknowledged boot
 * counter and the orientation mode, and the other holds serverBasePath, the directory served.
 * scheduleUpdate only records a path, which MainActivity promotes on its next start. applyNow
 * writes serverBasePath directly and restarts the Activity. After each good start the page must
 * call ackStartup, or MainActivity's counter falls back to the built-in assets.
 */
package com.melnenor.chuzhong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintCallbacks;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "JNUpdate")
public class JNUpdatePlugin extends Plugin {

    public static final String PREFS = "JNUpdate";
    public static final String KEY_PENDING = "pendingBasePath";
    /**
     * MainActivity raises this on each launch that has a non-empty serverBasePath, and ackStartup,
     * applyNow and reset set it to zero.
     */
    public static final String KEY_BOOT_FAILS = "bootFails";
    public static final String CAP_PREFS = "CapWebViewSettings";
    /**
     * An empty value means no downloaded bundle, so the APK's own assets are served; reset and
     * MainActivity's fallbacks write "" rather than removing the key.
     */
    public static final String CAP_KEY_BASE = "serverBasePath";
    public static final String KEY_ORIENT = "orientMode"; // auto | landscape | portrait

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static SharedPreferences capPrefs(Context c) {
        return c.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE);
    }

    /** 确认启动成功：清掉启动失败计数 */
    @PluginMethod
    public void ackStartup(PluginCall call) {
        // Zeroing here keeps MainActivity's guard from reverting. A launch stores fails=1, and if
        // the next launch still finds 1, fails reaches 2 = MAX_BOOT_FAILS and serverBasePath is
        // cleared.
        prefs(getContext()).edit().putInt(KEY_BOOT_FAILS, 0).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /** 登记一个"下次启动生效"的路径（目录里必须有 index.html） */
    @PluginMethod
    public void scheduleUpdate(PluginCall call) {
        String path = call.getString("path", "");
        Context c = getContext();
        // An empty path clears any earlier pending path and still resolves, with ok false, instead
        // of rejecting.
        if (path == null || path.isEmpty()) {
            prefs(c).edit().remove(KEY_PENDING).apply();
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("reason", "empty path");
            call.resolve(ret);
            return;
        }
        File idx = new File(path, "index.html");
        // Only the presence of index.html is checked, and on failure any previously scheduled path
        // is left in place.
        if (!idx.exists()) {
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("reason", "index.html not found in " + path);
            call.resolve(ret);
            return;
        }
        // serverBasePath is not touched here; MainActivity.applyScheduledUpdate moves this value
        // there on the next onCreate.
        prefs(c).edit().putString(KEY_PENDING, path).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("path", path);
        call.resolve(ret);
    }

    /** 有待生效的更新包则立刻重启，无则返回失败 */
    @PluginMethod
    public void applyNow(PluginCall call) {
        Context c = getContext();
        Activity act = getActivity();
        String pending = prefs(c).getString(KEY_PENDING, "");
        // The directory is checked again because it may have disappeared since scheduleUpdate
        // stored it.
        if (pending == null || pending.isEmpty() || !new File(pending, "index.html").exists()) {
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("reason", "没有待生效的更新包");
            call.resolve(ret);
            return;
        }
        // 立刻切 bundle
        capPrefs(c).edit().putString(CAP_KEY_BASE, pending).apply();
        // Removing the pending path keeps applyScheduledUpdate from applying it a second time at
        // the restart. Zeroing the counter gives the new bundle a fresh count in
        // guardAgainstBrokenBundle.
        prefs(c).edit().remove(KEY_PENDING).putInt(KEY_BOOT_FAILS, 0).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("path", pending);
        call.resolve(ret);
        // The call is already resolved, so the page gets its answer first. After 600 ms on the
        // main looper, a fresh MainActivity starts in a cleared task and the old one finishes, so
        // onCreate reruns the startup checks against the new serverBasePath. With no Activity,
        // nothing restarts.
        if (act != null) {
            // 稍等片刻再重启 Activity
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        Intent i = new Intent(act, MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        act.startActivity(i);
                        act.finish();
                    } catch (Exception ignored) {}
                }
            }, 600);
        }
    }

    /** 清空 serverBasePath，回到 apk 自带的资源 */
    @PluginMethod
    public void reset(PluginCall call) {
        Context c = getContext();
        // Unlike applyNow, no restart follows; MainActivity treats the empty string as no bundle
        // on its next start.
        capPrefs(c).edit().putString(CAP_KEY_BASE, "").apply();
        prefs(c).edit().remove(KEY_PENDING).putInt(KEY_BOOT_FAILS, 0).apply();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void info(PluginCall call) {
        Context c = getContext();
        SharedPreferences p = prefs(c);
        JSObject ret = new JSObject();
        ret.put("pending", p.getString(KEY_PENDING, ""));
        ret.put("bootFails", p.getInt(KEY_BOOT_FAILS, 0));
        ret.put("basePath", capPrefs(c).getString(CAP_KEY_BASE, ""));
        ret.put("filesDir", c.getFilesDir().getAbsolutePath());
        // apk 版本号（versionName）
        ret.put("apkVersion", apkVersion());
        call.resolve(ret);
    }

    private String apkVersion() {
        try {
            Context c = getContext();
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 用系统浏览器打开 http/https 链接。
     */
    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null) url = "";
        url = url.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            call.reject("只支持 http/https 链接");
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Exception e) {
            // This is typically reached when no installed app handles the URL; the message falls
            // back to toString() when getMessage() is null.
            call.reject("没有可用的浏览器：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    /**
     * 设置屏幕方向：auto | landscape | portrait
     * auto = 不指定方向；landscape/portrait = 按传感器锁定横屏/竖屏
     */
    @PluginMethod
    public void setOrientation(PluginCall call) {
        String mode = call.getString("mode", "auto");
        Activity act = getActivity();
        JSObject ret = new JSObject();
        if (act == null) {
            ret.put("ok", false); ret.put("reason", "no activity"); call.resolve(ret); return;
        }
        final int orientation;
        // Any mode other than "landscape" or "portrait", including "auto", maps to UNSPECIFIED,
        // but the raw string is what gets stored and returned.
        if ("landscape".equals(mode)) orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        else if ("portrait".equals(mode)) orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        else orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        act.runOnUiThread(new Runnable() {
            @Override public void run() { act.setRequestedOrientation(orientation); }
        });
        // Storing any value, even "auto", stops MainActivity's large-screen landscape default,
        // which it applies only when this key is empty.
        prefs(getContext()).edit().putString(KEY_ORIENT, mode).apply();

        ret.put("ok", true);
        ret.put("mode", mode);
        call.resolve(ret);
    }

    /**
     * 把当前 WebView 导出为 PDF，然后拉起系统分享抽屉（可发微信 / 保存到本地）
     *
     * WebView 的 PrintDocumentAdapter 排版写文件 + ACTION_SEND 拉起文件分享。
     */
    @PluginMethod
    public void exportPdf(PluginCall call) {
        Activity act = getActivity();
        if (act == null) { call.reject("没有 Activity"); return; }
        final WebView wv = getBridge().getWebView();
        if (wv == null) { call.reject("WebView 还没起来"); return; }
        final String jobName = call.getString("jobName", "JN练习册-练习卷");

        // The whole export is driven on the UI thread, where WebView methods must be called.
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // A4，600dpi，无边距
                    PrintAttributes attrs = new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                            .build();

                    // 目标文件：cache/export/JN-<ts>.pdf
                    File dir = new File(act.getCacheDir(), "export");
                    if (!dir.exists() && !dir.mkdirs()) { call.reject("导出目录建不起来"); return; }
                    // 清掉旧 pdf
                    File[] old = dir.listFiles();
                    // Every file already in the export directory is deleted first, so earlier
                    // exports do not pile up.
                    if (old != null) for (File f : old) try { f.delete(); } catch (Exception ignored) {}
                    final File out = new File(dir, "JN-" + System.currentTimeMillis() + ".pdf");

                    // The descriptor is opened read-write and created if absent; the
                    // layout-failure callback and all three write outcomes close it.
                    final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE);
                    final PrintDocumentAdapter adapter = wv.createPrintDocumentAdapter(jobName);
                    final CancellationSignal cs = new CancellationSignal();
                    // The adapter is driven in order: onStart, then onLayout, then onWrite from
                    // the layout success callback, then onFinish after a successful write. The
                    // null old attributes mark a first layout, and the trailing null is the extras
                    // bundle.
                    adapter.onStart();
                    adapter.onLayout(null, attrs, cs, PrintCallbacks.layout(new PrintCallbacks.LayoutCb() {
                        @Override public void onFinished(PrintDocumentInfo info, boolean changed) {
                            // All pages are requested whatever page count the layout reported.
                            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, pfd, cs,
                                PrintCallbacks.write(new PrintCallbacks.WriteCb() {
                                @Override public void onFinished(PageRange[] pages) {
                                    // The descriptor is closed before sharing so no handle to the
                                    // file stays open once it is handed to another app.
                                    try { pfd.close(); } catch (Exception ignored) {}
                                    adapter.onFinish();
                                    // Sharing starts an Activity, so it is posted to the UI thread
                                    // whatever thread delivered the write callback.
                                    act.runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            sharePdf(act, out, call);
                                        }
                                    });
                                }
                                @Override public void onFailed(CharSequence err) {
                                    try { pfd.close(); } catch (Exception ignored) {}
                                    call.reject("PDF 写入失败：" + err);
                                }
                                @Override public void onCancelled() {
                                    try { pfd.close(); } catch (Exception ignored) {}
                                    call.reject("PDF 写入被取消");
                                }
                            }));
                        }
                        @Override public void onFailed(CharSequence err) {
                            try { pfd.close(); } catch (Exception ignored) {}
                            call.reject("PDF 排版失败：" + err);
                        }
                    }), null);
                } catch (Exception e) {
                    call.reject("导出失败：" + e.getMessage());
                }
            }
        });
    }

    private void sharePdf(Activity act, File pdf, PluginCall call) {
        try {
            // The authority must match a FileProvider declared by the app whose paths cover
            // cache/export; if not, getUriForFile throws and the call is rejected below.
            Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", pdf);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/pdf");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT, "JN练习册 · 练习卷");
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "发送到微信 / 保存到手机");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(chooser);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("path", pdf.getAbsolutePath());
            // The call resolves once the chooser is launched, not when the user finishes sharing.
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("分享失败：" + e.getMessage());
        }
    }
}
