package com.dalvatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvatro.utils.AppPreference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import meetingserver.MeetingServer;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKInitializeListener;

/**
 * Each job test starts from a fresh SDK stand-in and its own server replacement, to which the
 * app is pointed the way the Splash domain dialog does it (pref zoom_domain).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected static final String ALICE = "alice@example.com";
    protected static final String BOB = "bob@example.com";

    protected MeetingServer server;
    /** Every message the app hands to its socket service (action_send_msg). */
    protected final List<String> sent = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        ZoomSDK.reset();
        server = new MeetingServer();
        server.start(0);
        AppPreference.setStringValue("zoom_domain", server.getUrl());
        LocalBroadcastManager.getInstance(BaseApp.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("msg"));
            }
        }, new IntentFilter("action_send_msg"));
    }

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void stopServer() throws Exception {
        waitOutSocketStart();
        // destroyed activities leave the shared EventBus and the SDK's listeners
        for (ActivityController<?> controller : controllers) {
            controller.destroy();
        }
        server.shutdown();
        failing.shutdown();
    }

    private final MockWebServer failing = new MockWebServer();

    /** Points the app's HTTP API at a server that answers every request with an empty 404. */
    protected MockWebServer failApi() throws IOException {
        QueueDispatcher dispatcher = new QueueDispatcher();
        dispatcher.setFailFast(true);
        failing.setDispatcher(dispatcher);
        failing.start();
        AppPreference.setStringValue("zoom_domain", "http://" + failing.getHostName() + ":" + failing.getPort());
        return failing;
    }

    /** The activity set up from the intent (null: its plain start), destroyed after the test. */
    protected <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller;
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        return build(type, intent).get();
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Runs BaseApp's socket start, an AsyncTask that waits 250 ms after launch, in this test and
     * not in the next one's set-up, where the app it would start from is gone.
     */
    static void waitOutSocketStart() throws Exception {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SDK initialised and signed in as the given user, as Splash and Login leave it. */
    protected static void signIn(String email) {
        AppPreference.setStringValue("user_name", email);
        initSdk();
        ZoomSDK.getInstance().loginWithZoom(email, "secret");
        idle();
    }

    /** The SDK initialised, as Splash or Main leave it; it has no meeting service before. */
    protected static void initSdk() {
        ZoomSDK.getInstance().initialize(BaseApp.getAppContext(), "", "", "", new ZoomSDKInitializeListener() {
            @Override
            public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode) {
            }

            @Override
            public void onZoomAuthIdentityExpired() {
            }
        });
        idle();
    }

    protected String sentWith(String fragment) {
        for (String msg : sent) {
            if (msg != null && msg.contains(fragment)) {
                return msg;
            }
        }
        return null;
    }
}
