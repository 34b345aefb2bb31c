/*
 * Handles the reply to the 7001 init request: success sets initialized and wakes every thread
 * waiting on initLock, then replays the one parked resume or pause code; failure wakes them too,
 * leaving initialized false.
 */
package com.nearme.game.sdk;

import android.widget.Toast;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.plugin.framework.LogUtils;

/**
 * SDK初始化回调
 */
final class InitCallback implements ApiCallback {
    private GameCenterBase base;

    InitCallback(GameCenterBase base) {
        this.base = base;
    }

    @Override
    public final void onSuccess(String data) {
        // 通知正在等待init响应的线程继续进行
        synchronized (base.initLock) {
            base.initialized = true;
            base.initLock.notifyAll();
        }
        LogUtils.log("GCInternal", "init success.");
        if (Integer.MIN_VALUE != base.pendingRequestCode) {
            base.sendRequest(base.pendingRequestCode);
            base.pendingRequestCode = Integer.MIN_VALUE;
        }

    }

    @Override
    public final void onFailure(String msg, int code) {
        // 防止一直等待
        synchronized (base.initLock) {
            // Waiters wake with initialized still false, so they report result code 1010 instead
            // of blocking.
            base.initLock.notifyAll();
        }
        Toast.makeText(base.appContext, "init failed : " + msg, Toast.LENGTH_SHORT).show();
    }

}
