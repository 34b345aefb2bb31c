/*
 * Drives GameCenterSDK end to end under Robolectric: SystemContext takes over bindService and
 * startActivity, posting the proxy service's binder and the proxy page to the main looper, while
 * runProcesses sets the process list the SDK reads. playTheGame sends a resume, a page launch, a
 * 7012 request and a 7013 send before anything has connected, then idles until both callbacks have
 * answered. It then marks the settings as a single game, prints an IllegalStateException if the
 * next call is refused, and releases the SDK. GameCenterSDKTest reuses the static helpers and
 * SystemContext.
 */
package com.nearme.game.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.component.proxy.ProxyActivity;
import com.nearme.game.sdk.component.proxy.ProxyApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * README's example: a game that uses GameCenterSDK, run under Robolectric, which plays Android.
 * Run it with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /** the pid that the system gives the proxies' process. */
    public static final int PLUGIN_PID = 4242;

    /**
     * The Android system's part: bindService starts the proxies' process, builds ProxyApiService and
     * connects its binder; startActivity builds ProxyActivity. Both answer later, on the main thread.
     */
    public static class SystemContext extends ContextWrapper {
        public SystemContext() {
            super(RuntimeEnvironment.getApplication());
        }

        /** the binder that the service hands back, null for none. */
        protected IBinder bind(Intent service) {
            // Builds ProxyApiService with the same intent, so LAUNCH_COMPONENT and the log extras
            // reach its onBind; tests override this to give no binder, a silent one or a failing
            // one.
            return Robolectric.buildService(ProxyApiService.class, service).create().get().onBind(service);
        }

        @Override
        public boolean bindService(Intent service, ServiceConnection conn, int flags) {
            // Each bind replaces any list a test set earlier with this pid under the package's own
            // name and the proxies' process under PLUGIN_PID.
            runProcesses(getPackageName());
            // Nothing connects until a test idles the main looper, which is why the tests go
            // through idleUntil or passTime.
            new Handler(Looper.getMainLooper()).post(() -> {
                IBinder binder = bind(service);
                // A null binder models a service that never connects, so only the bind timeout can
                // wake whoever waits on bindLock.
                if (binder != null) {
                    conn.onServiceConnected(service.getComponent(), binder);
                }
            });
            // The bind is reported as accepted whatever binder comes back.
            return true;
        }

        @Override
        public void startActivity(Intent intent) {
            // setup drives ProxyActivity through create, start and resume, so the page named in
            // the intent is added while this posted task runs.
            new Handler(Looper.getMainLooper()).post(() -> Robolectric.buildActivity(ProxyActivity.class, intent).setup());
        }
    }

    /** the processes that the system runs: this pid under the given name, and the proxies' one. */
    public static void runProcesses(String mainName) {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // The second entry is found by exitSdkPluginProcess only if pkg + ":gcsdk" equals the
        // process the manifest gives ProxyApiService.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo(mainName, Process.myPid(), new String[]{pkg}),
                new ActivityManager.RunningAppProcessInfo(pkg + ":gcsdk", PLUGIN_PID, new String[]{pkg})));
    }

    /** idles the main looper until the condition holds, for 5 s at most. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a 10 ms sleep bound the wait at about 5 s of real time; the sleep lets
        // pooled threads post to the main looper between idles.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The last check is returned so a caller can assert it instead of hanging.
        return condition.getAsBoolean();
    }

    @Test
    public void playTheGame() throws InterruptedException {
        // Robolectric's log goes to stdout so the plugin's lines appear beside the callbacks'
        // output.
        ShadowLog.stream = System.out;
        List<String> answers = new ArrayList<String>();
        GameCenterSettings settings = new GameCenterSettings();
        settings.isDebugModel = true;
        SystemContext context = new SystemContext();
        GameCenterSDK sdk = new GameCenterSDK(context, settings);
        sdk.resume();
        sdk.launch(context, 7008, printer("launch 7008", answers));
        sdk.call(printer("request 7012", answers));
        sdk.send("level 3 cleared");
        // Two answers are expected, from the launched page and from 7012; resume and the 7013 send
        // carry no callback.
        idleUntil(() -> answers.size() == 2);
        // The SDK has filled the package fields of the settings object it was given.
        System.out.println("init: " + settings.pkgName + " " + settings.versionCode + " " + settings.versionName);

        settings.isSingleGame = true;
        try {
            sdk.call(printer("request 7012 of a single game", answers));
        } catch (IllegalStateException e) {
            System.out.println("single game: " + e);
        }
        sdk.destroy();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("release: unbound " + shadowOf(app).getUnboundServiceConnections().size()
                + " connection, plugin process ended " + ShadowProcess.wasKilled(PLUGIN_PID));
    }

    /**
     * Every answer, success or failure, is printed and added to the list that idleUntil counts.
     */
    private static ApiCallback printer(String name, List<String> answers) {
        return new ApiCallback() {
            @Override
            public void onSuccess(String data) {
                System.out.println(name + " succeeded: " + data);
                answers.add(data);
            }

            @Override
            public void onFailure(String msg, int code) {
                System.out.println(name + " failed (" + code + "): " + msg);
                answers.add(msg);
            }
        };
    }
}
