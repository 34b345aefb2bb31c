/*
 * Checks GameCenterSDK against system contexts that behave differently: SystemContext binds the
 * real proxy service, while local subclasses give a service that records requests and never
 * answers, one that never connects, or a binder whose every transaction throws. Asynchrony is
 * driven by idling the main looper, with idleUntil for callbacks and passTime for the one-second
 * bind and five-second init timeouts. Several tests reach package-private state of GameCenterBase,
 * such as the static callbacks map, replyMessenger, serviceConnection, serviceMessenger and
 * initialized. Answer records each callback so a test sees both the outcome and whether it came
 * twice.
 */
package com.nearme.game.sdk;

import static android.os.Looper.getMainLooper;
import static com.nearme.game.example.GameExample.PLUGIN_PID;
import static com.nearme.game.example.GameExample.idleUntil;
import static com.nearme.game.example.GameExample.runProcesses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.nearme.game.example.GameExample.SystemContext;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.service.ui.service.ApiPluginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameCenterSDKTest {
    private static final String PKG = "com.nearme.game.sdk";

    /** what a callback got, in order. */
    static final class Answer implements ApiCallback {
        /**
         * Starts empty so "" means never called, and appends so a second call would show as a
         * doubled string.
         */
        String got = "";

        @Override
        public void onSuccess(String data) {
            got += "onSuccess " + data;
        }

        @Override
        public void onFailure(String msg, int code) {
            got += "onFailure " + code + " " + msg;
        }
    }

    private static GameCenterSDK start(SystemContext context, boolean singleGame) {
        GameCenterSettings settings = new GameCenterSettings();
        settings.isDebugModel = true;
        settings.isSingleGame = singleGame;
        return new GameCenterSDK(context, settings);
    }

    /**
     * Joins every message logged under the tag GameCenterSDK, one per line, so tests can search
     * for the plugin service's lines.
     */
    private static String pluginLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameCenterSDK")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    /** a service that takes requests and never answers. */
    private static SystemContext silent(List<Integer> received) {
        return new SystemContext() {
            @Override
            protected IBinder bind(Intent service) {
                // The handler runs on the main looper, so requests are recorded only as that
                // looper is idled.
                return new Messenger(new Handler(getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Records only the request code and never replies, so a callback waiting
                        // on this service can be answered only by a timeout.
                        received.add(((ApiRequest) ((Bundle) msg.obj).getSerializable("requst")).requestCode);
                    }
                }).getBinder();
            }
        };
    }

    /** lets Robolectric's clock pass, once the waiting threads have posted their timeouts. */
    private static void passTime(long millis) throws InterruptedException {
        // Moving the clock before those posts exist would leave their timeouts pending.
        Thread.sleep(100);
        // idleFor advances Robolectric's clock and runs each task that falls due, such as the bind
        // timeout that passTime(1000) reaches or the init one that passTime(5000) reaches.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void initFillsTheSettingsEndsALeftOverPluginProcessAndSucceeds() throws Exception {
        // This pid is listed under PKG, the main process, and PLUGIN_PID exists so its ending can
        // be checked.
        runProcesses(PKG);
        GameCenterSettings settings = new GameCenterSettings();
        GameCenterSDK sdk = new GameCenterSDK(new SystemContext(), settings);
        // Expects the package name with versionCode 1 and versionName 1.0, as Robolectric's
        // package info gives them for this test package.
        assertEquals(PKG + " 1 1.0", settings.pkgName + " " + settings.versionCode + " " + settings.versionName);
        // Checked straight after the constructor, before any looper idle.
        assertTrue(ShadowProcess.wasKilled(PLUGIN_PID));
        // initialized is expected to turn true once idling has run the posted connection and what
        // follows from it.
        assertTrue(idleUntil(() -> sdk.initialized));
    }

    @Test
    public void aProcessOtherThanTheMainOneIsRefused() {
        // The current pid is listed under PKG + ":other", not the package name, so the constructor
        // must throw.
        runProcesses(PKG + ":other");
        assertThrows(IllegalStateException.class, () -> start(new SystemContext(), false));
    }

    @Test
    public void aLaunchedPageAnswersItsCallback() throws Exception {
        SystemContext context = new SystemContext();
        Answer answer = new Answer();
        start(context, false).launch(context, 7008, answer);
        assertTrue(idleUntil(() -> !answer.got.isEmpty()));
        // The page answers resultCode 1004 through key_messager with a message naming 7008, and
        // Answer prints the code before the message.
        assertEquals("onFailure 1004 request 7008 not done: the plugin page is not shipped", answer.got);
    }

    @Test
    public void request7012AnswersItsCallback() throws Exception {
        Answer answer = new Answer();
        start(new SystemContext(), false).call(answer);
        assertTrue(idleUntil(() -> !answer.got.isEmpty()));
        // The service builds this text from the pkgName it decoded from the 7001 settings, so
        // success also shows that init reached it before 7012.
        assertEquals("onSuccess request 7012 done for " + PKG, answer.got);
    }

    @Test
    public void request7013BringsItsParamsToThePluginService() throws Exception {
        start(new SystemContext(), false).send("level 3");
        // 7013 carries no callback, so its seq is 0 and the service only logs it, with the params
        // decoded back to "level 3".
        assertTrue(idleUntil(() -> pluginLog().contains("ApiPluginService: request 7013, params: level 3")));
    }

    @Test
    public void onlyTheLatestResumeOrPauseBeforeInitIsSentAfterIt() throws Exception {
        GameCenterSDK sdk = start(new SystemContext(), false);
        sdk.pause();
        sdk.resume();
        assertTrue(idleUntil(() -> pluginLog().contains("ApiPluginService: request 7016")));
        // A second wait after 7016 arrives gives a stray 7017 time to appear; it must not.
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
        assertFalse(pluginLog().contains("ApiPluginService: request 7017"));
    }

    @Test
    public void aSingleGameMayCallOnlyItsCodes() throws Exception {
        SystemContext context = new SystemContext();
        GameCenterSDK sdk = start(context, true);
        // Both refusals happen in the calling thread, before anything is sent, while the 7013 send
        // still reaches the service.
        assertThrows(IllegalStateException.class, () -> sdk.launch(context, 7012, new Answer()));
        assertThrows(IllegalStateException.class, () -> sdk.call(new Answer()));
        sdk.send("level 3");
        assertTrue(idleUntil(() -> pluginLog().contains("request 7013")));
    }

    @Test
    public void anAnswerReachesTheCallbackOfItsSeqOnce() throws Exception {
        GameCenterSDK sdk = start(new SystemContext(), false);
        Answer first = new Answer();
        Answer second = new Answer();
        // Seqs go straight into the static callbacks map, skipping real requests; both replies
        // carry seq 2.
        GameCenterBase.callbacks.put(1L, first);
        GameCenterBase.callbacks.put(2L, second);
        ApiResult result = new ApiResult();
        result.seq = 2L;
        result.resultCode = 1001;
        result.resultMsg = "paid";
        ApiPluginService.reply(sdk.replyMessenger, result);
        // The second reply finds seq 2 already removed, so ReplyHandler gets a null callback and
        // second records only one answer.
        ApiPluginService.reply(sdk.replyMessenger, result);
        shadowOf(getMainLooper()).idle();
        // resultCode 1001 means success, so second gets onSuccess with resultMsg; first, under seq
        // 1, stays untouched.
        assertEquals("onSuccess paid", second.got);
        assertEquals("", first.got);
    }

    @Test
    public void releaseDropsTimeoutsAndCallbacksUnbindsAndEndsThePluginProcess() throws Exception {
        List<Integer> received = new ArrayList<Integer>();
        // The silent service receives 7001 but never answers it, so the call below waits on init.
        GameCenterSDK sdk = start(silent(received), false);
        Answer waiter = new Answer();
        sdk.call(waiter);
        assertTrue(idleUntil(() -> received.contains(7001)));
        Answer pending = new Answer();
        GameCenterBase.callbacks.put(1L, pending);
        // The sleep lets the call's pooled thread reach its wait before destroy.
        Thread.sleep(100);
        // Clearing drops the kill done at construction, so the later check shows release itself
        // ended PLUGIN_PID.
        ShadowProcess.clearKilledProcesses();
        sdk.destroy();
        ApiResult result = new ApiResult();
        result.seq = 1L;
        // A reply for seq 1 after destroy must not reach pending, since release dropped the
        // callbacks.
        ApiPluginService.reply(sdk.replyMessenger, result);
        // Five seconds would fire the init timeout; waiter must still get nothing, since release
        // dropped the timeouts.
        passTime(5000);
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
        // Joining both strings asserts that neither callback fired.
        assertEquals("", waiter.got + pending.got);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(sdk.serviceConnection));
        assertTrue(ShadowProcess.wasKilled(PLUGIN_PID));
    }

    @Test
    public void noServiceWithinASecondFailsTheRequest() throws Exception {
        SystemContext never = new SystemContext() {
            @Override
            protected IBinder bind(Intent service) {
                return null;
            }
        };
        Answer answer = new Answer();
        start(never, false).call(answer);
        // After one second of clock the bind timeout wakes the waiting call, which fails with
        // 1010.
        passTime(1000);
        assertTrue(idleUntil(() -> !answer.got.isEmpty()));
        assertEquals("onFailure 1010 onfailure service is null.", answer.got);
    }

    @Test
    public void initUnansweredWithinFiveSecondsFailsLaunchesAndRequestsWhichOnly7001Skips() throws Exception {
        List<Integer> received = new ArrayList<Integer>();
        SystemContext context = silent(received);
        GameCenterSDK sdk = start(context, false);
        Answer launch = new Answer();
        Answer request = new Answer();
        sdk.launch(context, 7008, launch);
        sdk.call(request);
        assertTrue(idleUntil(() -> received.contains(7001)));
        // Five seconds pass with 7001 unanswered, so the init timeout fails both waiters.
        passTime(5000);
        assertTrue(idleUntil(() -> !launch.got.isEmpty() && !request.got.isEmpty()));
        assertEquals("onFailure 1010 start ApiPluginActivity failed, for init not accomplished.", launch.got);
        assertEquals("onFailure 1010 send request failed, for init not accomplished.", request.got);
        // Only 7001 reached the service: the launch and the 7012 request failed locally and were
        // never sent.
        assertEquals(List.of(7001), received);
    }

    @Test
    public void aRemoteExceptionFailsInitWithAToastFreesTheWaitersAndUnbinds() throws Exception {
        SystemContext broken = new SystemContext() {
            @Override
            protected IBinder bind(Intent service) {
                return new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                        // DeadObjectException is a RemoteException, so sending the init request
                        // fails.
                        throw new DeadObjectException();
                    }
                };
            }
        };
        // as on Android, an explicit unbind reports no disconnect.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        GameCenterSDK sdk = start(broken, false);
        Answer waiter = new Answer();
        sdk.call(waiter);
        assertTrue(idleUntil(() -> !waiter.got.isEmpty()));
        assertEquals("onFailure 1010 send request failed, for init not accomplished.", waiter.got);
        // The SDK reports the failed init in a toast naming the RemoteException.
        assertEquals("init failed : onfailure RemoteException.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(sdk.serviceConnection));
        // With no disconnect reported, serviceMessenger can become null only through the SDK
        // itself.
        assertTrue(idleUntil(() -> sdk.serviceMessenger == null));
        Answer later = new Answer();
        sdk.call(later);
        passTime(1000);
        assertTrue(idleUntil(() -> !later.got.isEmpty()));
        // With no service left, a later call waits out the one-second bind timeout and fails with
        // 1010.
        assertEquals("onFailure 1010 onfailure service is null.", later.got);
    }
}
