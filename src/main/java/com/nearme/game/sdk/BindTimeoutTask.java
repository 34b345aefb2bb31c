package com.nearme.game.sdk;

/**
 * Wakes the threads waiting on bindLock when the service has not connected in time.
 */
final class BindTimeoutTask implements Runnable {
    private GameCenterBase base;

    BindTimeoutTask(GameCenterBase base) {
        this.base = base;
    }

    @Override
    public final void run() {
        synchronized (base.bindLock) {
            base.bindLock.notifyAll();
        }
    }
}
