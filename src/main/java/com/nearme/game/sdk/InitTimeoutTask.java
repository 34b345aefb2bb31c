package com.nearme.game.sdk;

/**
 * Wakes the threads waiting on initLock when init has not been answered in time.
 */
final class InitTimeoutTask implements Runnable {
    private GameCenterBase base;

    InitTimeoutTask(GameCenterBase base) {
        this.base = base;
    }

    @Override
    public final void run() {
        synchronized (base.initLock) {
            base.initLock.notifyAll();
        }
    }
}
