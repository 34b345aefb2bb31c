package com.nearme.game.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nearme.game.sdk.common.model.ApiResult;

/**
 * Behind replyMessenger: an answer of the plugin service or a plugin page, a Bundle holding an
 * ApiResult, goes to the callback of its seq by ResultHandler's rule.
 */
final class ReplyHandler extends Handler {
    private Handler resultHandler = new ResultHandler();

    @Override
    public final void handleMessage(Message msg) {
        if (msg.obj instanceof Bundle) {
            ApiResult result = (ApiResult) ((Bundle) msg.obj).getSerializable("result");
            if (result != null) {
                CallbackResult cr = new CallbackResult();
                cr.callback = GameCenterBase.callbacks.remove(result.seq);
                cr.result = result;
                resultHandler.handleMessage(resultHandler.obtainMessage(1, cr));
            }
        }
    }
}
