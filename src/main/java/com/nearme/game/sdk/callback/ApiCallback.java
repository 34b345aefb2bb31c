package com.nearme.game.sdk.callback;

/**
 * The game's callback for a request or a plugin page. It runs on the thread that created the SDK.
 */
public interface ApiCallback {
    void onSuccess(String data);

    void onFailure(String msg, int code);
}
