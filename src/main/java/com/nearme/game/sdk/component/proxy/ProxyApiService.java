/*
 * Sets up logging from the LOG_ENABLE and LOG_TAG extras, then builds the Service class named by
 * LAUNCH_COMPONENT by reflection and returns that instance's binder.
 */
package com.nearme.game.sdk.component.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.nearme.plugin.framework.LogUtils;

/**
 * Hosts the plugin's service named by the LAUNCH_COMPONENT extra and hands on its binder.
 */
public class ProxyApiService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.logInit(intent.getBooleanExtra("LOG_ENABLE", false), intent.getStringExtra("LOG_TAG"));
        String component = intent.getStringExtra("LAUNCH_COMPONENT");
        try {
            Service plugin = (Service) Class.forName(component).getDeclaredConstructor().newInstance();
            return plugin.onBind(intent);
        } catch (ReflectiveOperationException e) {
            LogUtils.log("ProxyApiService", "can't load " + component + ": " + e);
            // A null binder gives the client nothing to connect to, as SystemContext shows by
            // skipping onServiceConnected.
            return null;
        }
    }
}
