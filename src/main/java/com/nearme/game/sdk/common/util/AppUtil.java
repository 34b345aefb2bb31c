/*
 * Finds processes through ActivityManager's list of running app processes: one method names the
 * process that holds the current pid, and the other kills each other running process whose name
 * equals the process the manifest gives ProxyApiService.
 */
package com.nearme.game.sdk.common.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.nearme.game.sdk.component.proxy.ProxyApiService;

public final class AppUtil {
    /**
     * @return the name of this pid's process, or null.
     */
    public static String getCurrentProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }

    /**
     * ends the running process that the manifest gives the proxies, never the caller's own.
     */
    public static void exitSdkPluginProcess(Context context) {
        String pluginProcess;
        try {
            // With flags 0 this reads the service's manifest entry, whose processName is its
            // android:process attribute or, without one, the app's own process name.
            pluginProcess = context.getPackageManager().getServiceInfo(
                    new ComponentName(context, ProxyApiService.class), 0).processName;
        } catch (PackageManager.NameNotFoundException e) {
            // Without a manifest entry for ProxyApiService there is no name to match, so nothing
            // is killed.
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.processName.equals(pluginProcess) && info.pid != Process.myPid()) {
                Process.killProcess(info.pid);
            }
        }
    }
}
