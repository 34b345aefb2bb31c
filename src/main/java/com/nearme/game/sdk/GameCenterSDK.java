package com.nearme.game.sdk;

import android.content.Context;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;

/**
 * The SDK that a game creates once, from its main process, on a thread with a Looper: callbacks run
 * on that thread.
 */
public class GameCenterSDK extends GameCenterBase {
    public GameCenterSDK(Context context, GameCenterSettings settings) {
        super(context, settings);
    }

    /**
     * one plugin page serves every code: it reads key_request_code.
     */
    @Override
    protected String resolveActivityName(int requestCode) {
        return "ApiPluginActivity";
    }

    /**
     * starts the plugin page of the request code; its answer reaches the callback.
     */
    public void launch(Context context, int requestCode, ApiCallback callback) {
        launchActivity(context, requestCode, callback);
    }

    /**
     * sends the request 7012; the answer reaches the callback.
     */
    public void call(ApiCallback callback) {
        sendCallbackRequest(callback);
    }

    /**
     * sends the request 7013 with the params, which must be Serializable.
     */
    public void send(Object params) {
        sendWithParams(params);
    }

    public void resume() {
        sendRequest(7016);
    }

    public void pause() {
        sendRequest(7017);
    }

    public void destroy() {
        release();
    }
}
