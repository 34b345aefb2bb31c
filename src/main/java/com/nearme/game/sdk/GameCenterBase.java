package com.nearme.game.sdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.util.AppUtil;
import com.nearme.game.sdk.common.util.GCExecutor;
import com.nearme.game.sdk.common.util.IOUtil;
import com.nearme.game.sdk.common.util.LongSparseArray;
import com.nearme.game.sdk.component.proxy.ProxyActivity;
import com.nearme.game.sdk.component.proxy.ProxyApiService;
import com.nearme.plugin.framework.LogUtils;
import com.nearme.plugin.framework.PluginInstaller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * this is the internal base class of GameCenterSDK, using the template method
 * pattern.
 */
@SuppressLint("HandlerLeak")
public abstract class GameCenterBase {
    /**
     * Overwritten from settings.isDebugModel in the constructor, before logInit and
     * bindProxyService read it for the LOG_ENABLE extra.
     */
    private boolean debugMode = true;
    protected Context appContext;
    protected GameCenterSettings settings;
    protected Handler handler;
    /**
     * 初始化完成前收到的resume或pause请求,初始化成功后再发送
     */
    int pendingRequestCode = Integer.MIN_VALUE;

    /**
     * The same instance goes to bindService and unbindService. Android matches an unbind to its
     * bind by this object, so it must not be replaced.
     */
    ServiceConnection serviceConnection = new ProxyServiceConnection(this);

    AtomicBoolean initPending = new AtomicBoolean(true);
    /**
     * set true when the init request (7001) callback succeeds.<br/>
     * usage: 在sendRequest的时候，非init请求的api都需要判断该状态。
     */
    boolean initialized = false;

    /**
     * Posted on handler just before a thread blocks on bindLock. release removes it so it does not
     * run afterwards.
     */
    Runnable bindTimeoutTask = new BindTimeoutTask(this);

    /**
     * Posted on handler just before a thread blocks on initLock. release removes it too.
     */
    Runnable initTimeoutTask = new InitTimeoutTask(this);

    /**
     * @Fields serviceMessenger: 向代理服务发送业务请求的Messenger
     */
    Messenger serviceMessenger;

    /**
     * @Fields replyMessenger: 接收服务返回结果的Messenger
     */
    @SuppressLint("HandlerLeak")
    Messenger replyMessenger = new Messenger(new ReplyHandler());

    /**
     * 绑定服务同步锁
     */
    final byte[] bindLock = new byte[]{};

    /**
     * init请求同步锁
     */
    final byte[] initLock = new byte[]{};
    /**
     * callbacks paired with {@link ApiRequest#seq}.
     */
    static LongSparseArray<ApiCallback> callbacks = new LongSparseArray<ApiCallback>();

    /**
     * <code>initAllowedCodes</code> list of the allowed requests
     * ignoring the check of initlized flag.
     */
    static List<Integer> initAllowedCodes;

    static {
        // Only 7001 may be sent before initialized is true. Any other code would wait on initLock,
        // so the init request must not wait for itself.
        initAllowedCodes = new ArrayList<Integer>();
        initAllowedCodes.add(7001);
    }

    /**
     * <code>singleGameCodes</code> list of the requests allowed for single game.
     */
    private static List<Integer> singleGameCodes;

    static {
        // When settings.isSingleGame is set, launchActivity and dispatchRequest throw
        // IllegalStateException on the caller's thread for any code not in this list.
        singleGameCodes = new ArrayList<Integer>();
        singleGameCodes.add(7001);
        singleGameCodes.add(7008);
        singleGameCodes.add(7013);
        singleGameCodes.add(7015);
        singleGameCodes.add(7016);
        singleGameCodes.add(7017);
    }

    private static GCExecutor executor = new GCExecutor();

    /**
     * the common constructor init method, every subclass of this MUST call
     * super(...) in constructor method.<br/>
     * 1. fill the package info into the SDK settings.<br/>
     * 2. install the game service plugin and check the process.<br/>
     * 3. call {@link #bindProxyService(Context) bindProxyService(Context)} to
     * bind the proxy service.
     */
    protected GameCenterBase(Context context, GameCenterSettings settings) {
        this.appContext = context;
        this.settings = settings;
        // settings is filled in place, so the caller's object gets pkgName, versionCode and
        // versionName.
        this.settings.pkgName = context.getPackageName();
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.settings.versionCode = pinfo.versionCode;
            this.settings.versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e2) {
            // If the package is not found, versionCode and versionName keep whatever settings
            // already held, and construction continues.
            e2.printStackTrace();
        }
        // Handler() binds to the Looper of the constructing thread. Without a Looper it throws,
        // and with one, every callback result is delivered on that thread.
        handler = new ResultHandler();

        // Must come before logInit and bindProxyService, which both depend on debugMode.
        this.debugMode = settings.isDebugModel;
        LogUtils.logInit(debugMode, "GameCenterSDK");
        boolean installed = PluginInstaller.install(
                context, "oppo_game_service.so", "oppo_game_service_206.so", false);
        // Construction fails if the plugin install returns false, or if the current process name
        // differs from the package name. Only the main process can get an instance.
        if (!installed) {
            throw new IllegalStateException("install game service failed!");
        } else if (!context.getApplicationInfo().packageName.equals(AppUtil.getCurrentProcessName(context))) {
            throw new IllegalStateException("请参照接入文档只能在游戏主进程中调用init操作!");
        }

        AppUtil.exitSdkPluginProcess(context);
        // Binding is asynchronous. Until serviceMessenger is set, RequestSender waits on bindLock.
        bindProxyService(context);
    }

    /**
     * 启动服务
     */
    private void bindProxyService(Context context) {
        Intent service = new Intent(context, ProxyApiService.class);
        service.putExtra("PLUGIN_NAME", "oppo_game_service.so");
        service.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.service.ApiPluginService");
        service.putExtra("PARAM_COMM_ACT_NAME", ProxyActivity.class.getName());
        service.putExtra("LOG_ENABLE", debugMode);
        service.putExtra("LOG_TAG", "GameCenterSDK");
        // BIND_AUTO_CREATE creates the service if it is not running. The call returns before the
        // connection exists.
        context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * sends the init request with the SDK settings, once ProxyServiceConnection is connected.
     */
    void sendInitRequest() {
        dispatchRequest(7001, settings, new InitCallback(this));
    }

    /**
     * the skeletal implementation of resolve the plugin activity launch name.
     *
     * @param requestCode the code of the request.
     * @return the resolvable plugin activity launch name.
     */
    protected abstract String resolveActivityName(int requestCode);

    /**
     * the internal implementation of starting plugin activity to realize the
     * plugin api.
     *
     * @param context     the context of plugin activity.
     * @param requestCode the request of the request.
     * @param callback    the callback of this request.
     */
    final void launchActivity(final Context context, final int requestCode, final ApiCallback callback) {
        // This check runs on the caller's thread, so the exception reaches the caller rather than
        // the executor.
        if (settings.isSingleGame) {
            if (!singleGameCodes.contains(requestCode)) {
                throw new IllegalStateException("单机游戏请勿调用支付、退出引导之外的其他接口, requestCode = " + requestCode);
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String activityName = resolveActivityName(requestCode);
                // The wait below has no timeout of its own. InitCallback notifies initLock on both
                // success and failure, so initialized is checked again afterwards.
                if (!initialized) {
                    handler.postDelayed(initTimeoutTask, 5000);
                    try {
                        synchronized (initLock) {
                            // Checked again under the lock, so a notify between the two checks is
                            // not missed.
                            if (!initialized) {
                                initLock.wait();
                            }
                        }
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // Still false means init failed or the wait was interrupted. The activity is
                    // not started.
                    if (!initialized) {
                        String msg = "start " + activityName + " failed, for init not accomplished.";
                        if (callback != null) {
                            CallbackResult cr = new CallbackResult();
                            ApiResult ar = new ApiResult();
                            ar.resultCode = 1010;
                            ar.resultMsg = msg;
                            cr.callback = callback;
                            cr.result = ar;
                            // Sent as what = 1 so ResultHandler runs the callback on the handler's
                            // thread, not on the executor.
                            Message resultMessage = handler.obtainMessage(1);
                            resultMessage.obj = cr;
                            handler.sendMessage(resultMessage);
                        }
                        LogUtils.log("GCInternal", msg);
                        return;
                    }
                }
                Intent launcher = new Intent(context, ProxyActivity.class);
                launcher.putExtra("PLUGIN_NAME", "oppo_game_service.so");
                launcher.putExtra("LAUNCH_COMPONENT", "com.nearme.game.service.ui.activity." + activityName);
                if (callback != null) {
                    // Key into the static callbacks map, passed as key_seq. For example, time 1000
                    // plus hashCode 42 gives seq 1042.
                    long seq = System.currentTimeMillis() + callback.hashCode();
                    launcher.putExtra("key_seq", seq);
                    launcher.putExtra("key_request_code", requestCode);
                    launcher.putExtra("key_messager", replyMessenger);
                    if (callbacks != null) {
                        callbacks.put(seq, callback);
                    }
                }
                // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK,
                // otherwise Android throws.
                if (context instanceof Service) {
                    launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(launcher);
            }
        });
    }


    /**
     * internal method, send operation requests to API plugin via the message
     * based bridge, for those requests without callback.
     */
    final void sendRequest(int requestCode) {
        dispatchRequest(requestCode, null, null);
    }

    /**
     * internal method, send the request 7012 to API plugin via the message
     * based bridge, with a callback.
     */
    final void sendCallbackRequest(ApiCallback callback) {
        dispatchRequest(7012, null, callback);
    }

    /**
     * internal method, send the request 7013 to API plugin via the message
     * based bridge, with params but without callback.
     */
    final void sendWithParams(Object params) {
        dispatchRequest(7013, params, null);
    }

    /**
     * very complicated method, using @param requestCode , @param params and
     * {@link ApiCallback} to build a api request {@link ApiRequest}, send the
     * request to main plugin process via message {@link Message}.
     */
    final void dispatchRequest(int requestCode, Object params, ApiCallback callback) {
        // resume or pause before init is kept as pending, the min Integer means no pending code
        if (!initialized && (7016 == requestCode || 7017 == requestCode)) {
            // Only the latest resume or pause is kept: a later one overwrites an earlier one.
            // InitCallback.onSuccess sends it once init succeeds.
            LogUtils.log("GCInternal", "receive resume or pause before init accomplish, request requestCode is "
                    + requestCode);
            pendingRequestCode = requestCode;
            return;
        }
        ApiRequest request = new ApiRequest();
        request.requestCode = requestCode;
        if (params != null) {
            // Converted on the calling thread. Null params leave request.params unset.
            request.params = IOUtil.ObjectToByte(params);
        }
        LogUtils.log("GCInternal", "receive request requestCode is " + request.requestCode);

        // This runs after the pending shortcut. 7016 and 7017 are in singleGameCodes, so single
        // games may still queue them.
        if (settings.isSingleGame) {
            if (!singleGameCodes.contains(request.requestCode)) {
                throw new IllegalStateException("单机游戏请勿调用支付、退出引导之外的其他接口, requestCode = " + request.requestCode);
            }
        }
        // Sending happens on the executor because RequestSender may block on bindLock and
        // initLock.
        executor.execute(new RequestSender(this, request, callback));
    }

    /**
     * close the api when app call release method, release the resources.
     */
    final synchronized void release() {
        handler.removeCallbacks(bindTimeoutTask);
        handler.removeCallbacks(initTimeoutTask);
        // callbacks is static, so this drops pending callbacks of every instance.
        callbacks.clear();
        if (appContext != null) {
            if (serviceMessenger != null) {
                // Unbinds only when serviceMessenger is non-null, which is taken to mean the
                // connection is up.
                appContext.unbindService(serviceConnection);
            }
            AppUtil.exitSdkPluginProcess(appContext);// 防止退不出去，这里再退一次
        }
    }

}
