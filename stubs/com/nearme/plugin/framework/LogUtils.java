/*
 * Stand-in for the plugin framework's LogUtils, which can't be had: a small working replacement that
 * writes to android.util.Log when enabled.
 */
package com.nearme.plugin.framework;

import android.util.Log;

public final class LogUtils {
    private static volatile boolean enabled;
    private static volatile String tag;

    public static void logInit(boolean enabled, String tag) {
        LogUtils.enabled = enabled;
        LogUtils.tag = tag;
    }

    public static void log(String subTag, String msg) {
        if (enabled) {
            Log.d(tag, subTag + ": " + msg);
        }
    }
}
