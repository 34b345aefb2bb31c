/*
 * Stand-in for the game-service plugin's service (sign-in, payment, exit guide), which can't be had.
 * It answers 7001 from the settings that it decodes, answers a request with a seq from that request
 * and those settings, and logs a request without one with its decoded params.
 */
package com.nearme.game.service.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.plugin.framework.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class ApiPluginService extends Service {
    private GameCenterSettings settings;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ApiRequest request = (ApiRequest) ((Bundle) msg.obj).getSerializable("requst");
            Object params = decode(request.params);
            if (request.requestCode == 7001) {
                settings = (GameCenterSettings) params;
            }
            if (request.seq == 0) {
                LogUtils.log("ApiPluginService", "request " + request.requestCode + ", params: " + params);
                return;
            }
            ApiResult result = new ApiResult();
            result.seq = request.seq;
            result.requestCode = request.requestCode;
            result.resultCode = 1001;
            result.resultMsg = request.requestCode == 7001
                    ? "init " + settings.pkgName + " " + settings.versionName
                    : "request " + request.requestCode + " done for " + settings.pkgName;
            reply(msg.replyTo, result);
        }
    });

    /**
     * answers a request of the service or of a page: a Bundle holding the result under "result".
     */
    public static void reply(Messenger to, ApiResult result) {
        Bundle data = new Bundle();
        data.putSerializable("result", result);
        Message reply = Message.obtain();
        reply.obj = data;
        try {
            to.send(reply);
        } catch (RemoteException e) {
            LogUtils.log("ApiPluginService", "reply failed: " + e);
        }
    }

    private static Object decode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return e;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
