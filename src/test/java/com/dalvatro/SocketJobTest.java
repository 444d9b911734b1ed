/*
 * Runs WebSocketService against the test server to cover login, the heartbeat, message relay,
 * reconnect back-off, meeting status reports, console commands and app upgrades. openSocket
 * registers a local receiver that stores each action_receive_msg result in received, then starts
 * the service and waits for the client reply. result returns the first stored bean with a given
 * action. Heartbeat and back-off delays are read from the main looper's scheduled task times. post
 * talks to the server's API directly, so a test can act as the server's console.
 */
package com.dalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvatro.bean.ResultBean;
import com.dalvatro.service.OnlineService;
import com.dalvatro.service.WebSocketService;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import us.zoom.sdk.InMeetingService;
import us.zoom.sdk.InstantMeetingOptions;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.ZoomSDK;

/** Socket session, remote control, upgrade. */
public class SocketJobTest extends JobTestBase {
    /**
     * A copy-on-write list lets result iterate it while the receiver adds new beans, without a
     * ConcurrentModificationException.
     */
    private final List<ResultBean> received = new CopyOnWriteArrayList<>();
    private ServiceController<WebSocketService> socket;

    /**
     * Destroying the service closes its socket so one test's connection does not reach the next.
     * Tests that destroy it themselves set the field to null.
     */
    @After
    public void stopSocket() {
        if (socket != null) {
            socket.destroy();
        }
    }

    @Test
    public void sessionAuthenticatesLogsInBeatsAndRelays() throws Exception {
        LogUtils.setDebug(true);
        openSocket(ALICE);
        // A successful login stores a 32-character user token and the name the server knows Alice
        // by.
        assertEquals(32, AppPreference.getStringValue("user_token").length());
        assertEquals("Alice", AppPreference.getStringValue("service_user_name"));

        // The beat comes every `beat` (30) seconds of main-looper time, from when the login reply was read.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        // After 29 seconds nothing has been sent. The 30th second fires the beat, whose reply is
        // logged with code 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(logged("发送心跳"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> logged("心跳: code:1"));

        // A local action_send_msg reaches the server, whose push comes back as action_receive_msg.
        Intent send = new Intent("action_send_msg").putExtra("msg",
                "{\"action\":\"callout\",\"meeting_id\":123,\"parties\":[\"" + ALICE + "\"]}");
        LocalBroadcastManager.getInstance(BaseApp.getAppContext()).sendBroadcast(send);
        // LocalBroadcastManager delivers on the main looper, so looper time is advanced for the
        // service to receive and send the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> result("invite") != null);
        // A callout to Alice comes back to her as an invite that names her as host and carries
        // meeting 123.
        assertEquals("Alice", result("invite").host_name);
        assertEquals(123, result("invite").meeting_id);
    }

    @Test
    public void secondStartReplacesTheRunningSocket() throws Exception {
        openSocket(ALICE);
        received.clear();
        // A second start command, with start id 2, opens a new socket. received was cleared first,
        // so the client reply matched here is the new one.
        socket.startCommand(0, 2);
        waitFor(() -> result("client") != null);
        socket.destroy();
        socket = null;
        // With no socket of hers left open, the server lists Alice as offline.
        String sales = "{\"action\":\"listGroupMember\",\"group_id\":1,\"email\":\"" + ALICE + "\"}";
        // After the service is destroyed, any socket it replaced but left open would keep Alice
        // online. Polling until status 0 proves none remains.
        waitFor(() -> new JSONObject(post(sales)).getJSONArray("data").getJSONObject(0).getInt("status") == 0);
    }

    @Test
    public void reconnectWaitsForNetworkThenBacksOff() throws Exception {
        LogUtils.setDebug(true);
        // With the server down and no active network, the first connect attempt fails on the
        // network check.
        server.shutdown();
        ConnectivityManager cm = (ConnectivityManager) BaseApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AppPreference.setStringValue("user_token", "0123456789abcdef0123456789abcdef");
        socket = Robolectric.buildService(WebSocketService.class).create().startCommand(0, 1);
        waitFor(() -> logged("重连失败网络不可用"));
        // That failure clears the stored token, and nothing is scheduled after the current time
        // while the network is away.
        assertEquals("", AppPreference.getStringValue("user_token"));
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis());

        shadowOf(cm).setActiveNetworkInfo(network);
        // delays[i] holds the i-th reconnect's delay in milliseconds; index 0 is unused.
        long[] delays = new long[23];
        // The network's return reconnects at once, through the service's NetStatusReceiver.
        BaseApp.getAppContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        delays[1] = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        for (int i = 2; i < delays.length; i++) {
            // Each direct reconnect() schedules the next attempt. Its scheduled time minus now is
            // the back-off.
            socket.get().reconnect();
            delays[i] = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        }
        // Worked values: the first retry and the third wait 3 seconds, then each wait grows by 3
        // seconds, giving 6 at the 4th and 9 at the 5th, up to 60 at the 22nd.
        assertEquals(3000, delays[1]);
        assertEquals(3000, delays[3]);
        assertEquals(6000, delays[4]);
        assertEquals(9000, delays[5]);
        assertEquals(60000, delays[22]);
    }

    @Test
    public void meetingEventsReportStatusAndHost() throws Exception {
        // Splash's SDK init makes BaseApp the in-meeting listener.
        build(SplashActivity.class, null);
        idle();
        // service_user_name fills the name field of each meeting status message.
        AppPreference.setStringValue("service_user_name", "Alice");
        MeetingService meetings = ZoomSDK.getInstance().getMeetingService();
        meetings.startInstantMeeting(BaseApp.getAppContext(), new InstantMeetingOptions());
        idle();
        long number = meetings.getCurrentRtcMeetingNumber();
        long me = ZoomSDK.getInstance().getInMeetingService().getMyUserID();
        // Starting a meeting sends status 1 with video 1 and audio 1, plus a sendHost naming this
        // user's id.
        assertTrue(sent.contains(status(number, me, 1, 1, 1)));
        assertTrue(sent.contains("{\"action\":\"sendHost\",\"meeting_id\":" + number + ",\"parties_id\":" + me + "}"));

        // Muting reports status 4 with audio 2. Leaving reports status 3 with video and audio 0.
        ZoomSDK.getInstance().getInMeetingService().getInMeetingAudioController().muteMyAudio(true);
        idle();
        assertTrue(sent.contains(status(number, me, 4, 1, 2)));
        meetings.leaveCurrentMeeting(true);
        idle();
        assertTrue(sent.contains(status(number, me, 3, 0, 0)));
    }

    /**
     * Builds the exact text the app sends, field order included, because sent is compared as whole
     * strings.
     */
    private static String status(long number, long me, int status, int video, int audio) {
        return String.format("{\"action\":\"meeting\",\"meeting_id\":%d,\"parties_id\":%d,\"status\":%d,\"name\":\"Alice\",\"video\":%d,\"audio\":%d}",
                number, me, status, video, audio);
    }

    @Test
    public void consoleVideoAndAudioCommandsMuteAndReportStatus() throws Exception {
        initSdk();
        openSocket(ALICE);
        ZoomSDK.getInstance().getMeetingService().startInstantMeeting(BaseApp.getAppContext(), new InstantMeetingOptions());
        idle();
        InMeetingService meeting = ZoomSDK.getInstance().getInMeetingService();
        long number = meeting.getCurrentMeetingNumber();

        // With audio connected and on, the video command reports audio 1.
        console("video", number, 0);
        waitFor(() -> sentWith("\"video\":2") != null);
        JSONObject status = new JSONObject(sentWith("\"video\":2"));
        assertEquals(4, status.getInt("status"));
        assertEquals(1, status.getInt("audio"));
        // open 0 turns video off: the report has status 4 and video 2, and the SDK shows video
        // muted.
        assertTrue(meeting.getInMeetingVideoController().isMyVideoMuted());

        // Another meeting's command mutes nothing, yet reports what it asked for.
        console("audio", number + 1, 0);
        waitFor(() -> sentWith("\"audio\":2") != null);
        assertFalse(meeting.getInMeetingAudioController().isMyAudioMuted());
        // The same command aimed at the current meeting does mute audio.
        console("audio", number, 0);
        waitFor(() -> meeting.getInMeetingAudioController().isMyAudioMuted());
    }

    @Test
    public void upgradeFromSplashAndFromMainDownloadsAndInstalls() throws Exception {
        // One test: FileProvider keeps its first roots for the process, and each test has its own cache dir.
        upgrade(open(SplashActivity.class, null));
        ShadowDialog.reset();
        signIn(ALICE);
        Activity main = open(MainActivity.class, null);
        // A bare action_receive_msg broadcast is enough for MainActivity to run its upgrade check.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("action_receive_msg"));
        upgrade(main);
    }

    @Test
    public void upgradeCheckWithAnEmptyReplyOffersNothing() throws Exception {
        MockWebServer failing = failApi();
        open(SplashActivity.class, null);
        // Once the one request is seen, a short real wait and an idle give time for any dialog,
        // and none must appear.
        waitFor(() -> failing.getRequestCount() == 1);
        Thread.sleep(300);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void upgrade(Activity activity) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The apk is saved in the cache dir as jsh_update.apk and offered through the app's
        // FileProvider as a content URI.
        assertEquals("content://com.dalvatro.fileprovider/cache/jsh_update.apk", install.getDataString());
        File apk = new File(activity.getCacheDir(), "jsh_update.apk");
        assertEquals("placeholder apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        // Deleting the file means the second upgrade in the combined test must download it again.
        assertTrue(apk.delete());
    }

    private void openSocket(String email) throws Exception {
        AppPreference.setStringValue("user_name", email);
        // The receiver is registered before the service starts so the client reply cannot be
        // missed.
        LocalBroadcastManager.getInstance(BaseApp.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add((ResultBean) intent.getSerializableExtra("result"));
            }
        }, new IntentFilter("action_receive_msg"));
        socket = Robolectric.buildService(WebSocketService.class).create().startCommand(0, 1);
        waitFor(() -> result("client") != null);
    }

    private ResultBean result(String action) {
        for (ResultBean r : received) {
            if (action.equals(r.action)) {
                return r;
            }
        }
        return null;
    }

    private void console(String action, long meeting, int open) throws Exception {
        post("{\"action\":\"" + action + "\",\"email\":\"" + ALICE + "\",\"meeting_id\":" + meeting + ",\"open\":" + open + "}");
    }

    /** The server's decoded reply to an API request. */
    private String post(String json) throws Exception {
        // The body is the encoded message, URL-encoded and sent as plain text to the /api path.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), URLEncoder.encode(OnlineService.getEncodeString(json), "UTF-8"));
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server.getUrl() + "/api").post(body).build()).execute()) {
            // The reply is decoded with the same key rules OnlineService uses for its own traffic.
            return OnlineService.getdecodeString(response.body().string());
        }
    }

    private static boolean logged(String prefix) {
        // Only lines under the qifa tag are checked. Tests that use this turn LogUtils debug on
        // first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("qifa")) {
            if (item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
