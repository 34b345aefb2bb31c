/*
 * Delivers results on the handler's thread: a what-1 message carrying a CallbackResult calls
 * onSuccess for result code 1001 and onFailure for any other code, such as the 1010 posted by
 * RequestSender.
 */
package com.nearme.game.sdk;

import android.os.Handler;
import android.os.Message;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiResult;

final class ResultHandler extends Handler {
    @Override
    public final void handleMessage(Message msg) {
        if (1 == msg.what && msg.obj instanceof CallbackResult) {
            CallbackResult cr = (CallbackResult) msg.obj;
            ApiCallback backCallback = cr.callback;
            ApiResult result = cr.result;
            // A missing callback or result is skipped silently.
            if (backCallback != null && result != null) {
                if (1001 == result.resultCode) {
                    backCallback.onSuccess(result.resultMsg);
                } else {
                    backCallback.onFailure(result.resultMsg, result.resultCode);
                }
            }
        }
    }
}
