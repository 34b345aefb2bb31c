/*
 * Runs on the SDK executor to deliver one ApiRequest to the proxy service through Messenger. It
 * first blocks on bindLock until serviceMessenger is set, then, for any code other than 7001,
 * blocks on initLock until init succeeds. A callback is stored in the shared callbacks table under
 * a seq sent with the request, so the reply can be matched to it later. Each failure path instead
 * posts a CallbackResult with code 1010 to the handler, so the callback still runs on the
 * handler's thread.
 */
package com.nearme.game.sdk;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.plugin.framework.LogUtils;

final class RequestSender implements Runnable {
    private ApiRequest request;
    private GameCenterBase base;
    private ApiCallback callback;

    RequestSender(GameCenterBase base, ApiRequest request, ApiCallback callback) {
        this.base = base;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void run() {
        LogUtils.log("GCInternal", "begin send request = " + request.requestCode);
        // 服务连接完毕后，才继续进行调用
        if (base.serviceMessenger == null) {
            try {
                // The second null check under bindLock keeps the thread from waiting after the
                // connection was already set and notified; the 1000 ms bindTimeoutTask is posted
                // just before the wait.
                synchronized (base.bindLock) {
                    if (base.serviceMessenger == null) {
                        base.handler.postDelayed(base.bindTimeoutTask, 1000);
                        base.bindLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalMonitorStateException e2) {
                e2.printStackTrace();
            }
        }

        // Still null here means the wait ended without a connection, and the else branch reports
        // the failure.
        if (base.serviceMessenger != null) {
            // 如果sdk中还没有执行init操作，除允许的请求外都需等待init完成
            if (!base.initialized && !GameCenterBase.initAllowedCodes.contains(request.requestCode)) {
                // InitCallback.onFailure also notifies initLock, so a failed init ends this wait
                // with initialized still false.
                base.handler.postDelayed(base.initTimeoutTask, 5000);
                try {
                    synchronized (base.initLock) {
                        // Checked again under the lock, so a notify between the two checks is
                        // not missed.
                        if (!base.initialized) {
                            base.initLock.wait();
                        }
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Reached after a failed init or an interrupt; the request is dropped and not
                // retried.
                if (!base.initialized) {
                    if (callback != null) {
                        CallbackResult cr = new CallbackResult();
                        ApiResult ar = new ApiResult();
                        ar.resultCode = 1010;
                        ar.resultMsg = "send request failed, for init not accomplished.";
                        cr.callback = callback;
                        cr.result = ar;
                        Message resultMessage = base.handler.obtainMessage(1);
                        resultMessage.obj = cr;
                        base.handler.sendMessage(resultMessage);
                    }
                    LogUtils.log("GCInternal", "send request failed, for init not accomplished.");
                    return;
                }
            }

            if (callback != null) {
                // seq is the current time in ms plus the callback's hash code, e.g. 5000 + 42
                // gives 5042; the same callback sent twice in one millisecond gets the same seq.
                request.seq = System.currentTimeMillis() + callback.hashCode();
                GameCenterBase.callbacks.put(request.seq, callback);
            }
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putSerializable("requst", request);
            msg.obj = data;
            // replyTo lets the service answer through replyMessenger.
            msg.replyTo = base.replyMessenger;
            try {
                base.serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // Reported through the handler like the other failures; without a callback the
                // exception is only logged.
                if (callback != null) {
                    CallbackResult cr = new CallbackResult();
                    ApiResult ar = new ApiResult();
                    ar.resultCode = 1010;
                    ar.resultMsg = "onfailure RemoteException.";
                    cr.callback = callback;
                    cr.result = ar;
                    Message resultMessage = base.handler.obtainMessage(1);
                    resultMessage.obj = cr;
                    base.handler.sendMessage(resultMessage);
                } else {
                    LogUtils.log("GCInternal", e.getMessage());
                }
                // After a RemoteException the connection is dropped. An unbind reports no
                // disconnect, so serviceMessenger is cleared here: later requests do not go to the
                // dead service.
                try {
                    if (base.appContext != null && base.serviceConnection != null) {
                        base.appContext.unbindService(base.serviceConnection);
                    }
                    base.serviceMessenger = null;
                } catch (Exception e1) {
                    base.serviceMessenger = null;
                }
            }
        } else {
            // Nothing was sent, and only a caller with a callback learns of it.
            if (callback != null) {
                CallbackResult cr = new CallbackResult();
                ApiResult ar = new ApiResult();
                ar.resultCode = 1010;
                ar.resultMsg = "onfailure service is null.";
                cr.callback = callback;
                cr.result = ar;
                Message resultMessage = base.handler.obtainMessage(1);
                resultMessage.obj = cr;
                base.handler.sendMessage(resultMessage);
            }
        }
        LogUtils.log("GCInternal", "finish send request = " + request.requestCode);
    }
}
