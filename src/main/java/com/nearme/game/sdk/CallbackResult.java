package com.nearme.game.sdk;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiResult;

/**
 * A result and its callback, handed to ResultHandler as what = 1.
 */
final class CallbackResult {
    ApiCallback callback;
    ApiResult result;
}
