package com.nearme.game.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The connection to ProxyApiService: on connect it wakes the threads waiting on bindLock and sends
 * the init request.
 */
final class ProxyServiceConnection implements ServiceConnection {
    private GameCenterBase base;

    ProxyServiceConnection(GameCenterBase base) {
        this.base = base;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (base.bindLock) {
            base.serviceMessenger = new Messenger(service);
            base.bindLock.notifyAll();
        }
        base.sendInitRequest();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        base.serviceMessenger = null;
    }
}
