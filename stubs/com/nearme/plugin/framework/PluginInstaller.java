/*
 * Stand-in for the plugin framework's installer, which can't be had. The game-service plugin is not
 * shipped: its stand-ins in stubs/ are on the class path, so there is nothing to install.
 */
package com.nearme.plugin.framework;

import android.content.Context;

public final class PluginInstaller {
    public static boolean install(Context context, String pluginName, String updateName, boolean force) {
        return true;
    }
}
