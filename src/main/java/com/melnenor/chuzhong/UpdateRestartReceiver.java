/*
 * Acts only on the broadcast the system sends this app after it is replaced by a reinstall or
 * upgrade. It stores the current time under lastAutoRestartAt in the JNUpdate preferences, then
 * starts the package's launch activity. Failures are ignored or logged rather than thrown.
 */
package com.melnenor.chuzhong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 收 MY_PACKAGE_REPLACED：应用被覆盖安装 / 升级完成后，自动重新拉起启动页。
 */
public class UpdateRestartReceiver extends BroadcastReceiver {

    private static final String TAG = "JNUpdateRestart";
    public static final String KEY_LAST_RESTART = "lastAutoRestartAt";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;

        // 记录本次自动重启时间
        try {
            context.getSharedPreferences(JNUpdatePlugin.PREFS, Context.MODE_PRIVATE)
                .edit().putLong(KEY_LAST_RESTART, System.currentTimeMillis()).apply();
        } catch (Throwable ignore) {}

        try {
            PackageManager pm = context.getPackageManager();
            Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
            // A package with no launcher activity has nothing to start.
            if (launch == null) return;
            // NEW_TASK is required to start an Activity from a receiver's context.
            launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            context.startActivity(launch);
        } catch (Throwable t) {
            // 拉起失败时只能等用户点图标
            Log.w(TAG, "装完包自动拉起失败（多半是系统拦了后台启动），家长点图标即可", t);
        }
    }
}
