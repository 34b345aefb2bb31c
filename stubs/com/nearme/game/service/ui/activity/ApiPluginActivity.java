/*
 * Stand-in for the game-service plugin's pages (sign-in, payment, exit guide), which can't be had.
 * It answers its key_seq on key_messager as not done, naming the request code, and finishes.
 */
package com.nearme.game.service.ui.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Messenger;

import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.service.ui.service.ApiPluginService;

public class ApiPluginActivity extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Messenger messenger = getArguments().getParcelable("key_messager");
        if (messenger != null) {
            ApiResult result = new ApiResult();
            result.seq = getArguments().getLong("key_seq");
            result.requestCode = getArguments().getInt("key_request_code");
            result.resultCode = 1004;
            result.resultMsg = "request " + result.requestCode + " not done: the plugin page is not shipped";
            ApiPluginService.reply(messenger, result);
        }
        getActivity().finish();
    }
}
