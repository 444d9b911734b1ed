/*
 * Robolectric tests of CallComingActivity, which shows an incoming invite (flag 0) or a
 * meeting-has-started prompt (flag 1). Set-up initialises the SDK and makes every MediaPlayer
 * record itself in players with a 1000 ms clip, so the ringtone's state can be checked. The first
 * test covers the whole path: a second client on the server socket invites Alice, WebSocketService
 * opens the call screen, and accepting joins the meeting. The other tests open the screen straight
 * from an intent. They check reject, the 30 s timeout, an absent host, a meeting already waiting
 * for its host, and that the start message is sent only once per meeting.
 */
package com.dalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.service.WebSocketService;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.EncryptionUtil;

import java.io.Serializable;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

import us.zoom.sdk.InMeetingService;
import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

/** Incoming call, meeting-started prompt. */
public class CallJobTest extends JobTestBase {
    /**
     * Players in creation order; index 0 is the ringtone of the first call screen a test opens.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private MeetingService meetings;

    @Before
    public void ringtone() {
        initSdk();
        meetings = ZoomSDK.getInstance().getMeetingService();
        // Gives every data source a 1000 ms duration and no preparation delay, so the ringtone can
        // prepare and start without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void inviteFromBobRingsAndAcceptJoins() throws Exception {
        AppPreference.setStringValue("user_name", ALICE);
        // The service connects to the websocket address derived from zoom_domain, which here is
        // the test server.
        ServiceController<WebSocketService> socket = Robolectric.buildService(WebSocketService.class).create().startCommand(0, 1);
        // Bob's messages are sent only once the pref service_user_name reads Alice.
        waitFor(() -> "Alice".equals(AppPreference.getStringValue("service_user_name")));
        WebSocket bob = new OkHttpClient().newWebSocket(new Request.Builder().url(server.getUrl() + "/websocket").build(), new WebSocketListener() {
        });
        // Both messages are built as getEncodeString builds them without a user_token: first Bob
        // registers his email, then he invites Alice to meeting 2000000002.
        bob.send(shared("{\"action\":\"client\",\"email\":\"" + BOB + "\"}"));
        bob.send(shared("{\"action\":\"invite\",\"type\":1,\"meeting_id\":2000000002,\"parties\":[\"" + ALICE + "\"]}"));
        // peek leaves the intent in place, so getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(BaseApp.getInstance()).peekNextStartedActivity() != null);
        bob.close(1000, null);
        socket.destroy();

        CallComingActivity call = open(CallComingActivity.class,
                shadowOf(BaseApp.getInstance()).getNextStartedActivity());
        assertEquals("Bob正在呼叫......", ((TextView) call.findViewById(R.id.topic)).getText().toString());
        // Opening the screen starts the ringtone; accepting below must stop it.
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
        call.findViewById(R.id.btnAccept).performClick();
        assertTrue(call.isFinishing());
        assertEquals(State.STOPPED, shadowOf(players.get(0)).getState());
        idle();
        InMeetingService meeting = ZoomSDK.getInstance().getInMeetingService();
        // The meeting number comes from the invite Bob sent, not from any value set in this test.
        assertEquals(2000000002L, meeting.getCurrentMeetingNumber());
        assertEquals("Alice", meeting.getMyUserInfo().getUserName());
    }

    @Test
    public void callClosesOnRejectOrAfter30sAndMindsTheAbsentHost() throws Exception {
        // Opened directly with the same invite the socket would deliver, without a socket.
        CallComingActivity call = call(0, invite());
        call.findViewById(R.id.reject).performClick();
        assertTrue(call.isFinishing());
        assertEquals(State.STOPPED, shadowOf(players.get(0)).getState());

        call = call(0, invite());
        // Advancing the looper clock by 30 s runs the screen's delayed close, and the assertion
        // below checks that it ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(call.isFinishing());

        // Host absent: accepting leaves again and asks to wait for the host.
        ZoomSDK.setHostAbsent(true);
        call(0, invite()).findViewById(R.id.btnAccept).performClick();
        idle();
        // Status IDLE after accept shows the app left again instead of staying in the meeting.
        assertEquals(MeetingStatus.MEETING_STATUS_IDLE, meetings.getMeetingStatus());
        assertEquals("请等待主持人加入", ShadowToast.getTextOfLatestToast());

        // Already waiting for the host (joined by number): accepting resumes, no new join.
        JoinMeetingParams params = new JoinMeetingParams();
        params.meetingNo = "2000000002";
        // A join by number with no host leaves the SDK in WAITINGFORHOST; its RTC ID is kept to
        // detect a second join.
        meetings.joinMeetingWithParams(BaseApp.getAppContext(), params, new JoinMeetingOptions());
        idle();
        String joined = meetings.getCurrentRtcMeetingID();
        call(0, invite()).findViewById(R.id.btnAccept).performClick();
        idle();
        assertEquals(MeetingStatus.MEETING_STATUS_WAITINGFORHOST, meetings.getMeetingStatus());
        // An unchanged ID shows accept did not join again.
        assertEquals(joined, meetings.getCurrentRtcMeetingID());
    }

    @Test
    public void startedMeetingPromptJoinsAndSendsStartOncePerMeeting() throws Exception {
        MeetingMemberBean item = new MeetingMemberBean();
        item.meeting_id = 2000000001L;
        item.meeting_uuid = "uuid-1";
        item.topic = "Weekly";
        // The exact message expected on action_send_msg when this meeting is joined from the
        // prompt.
        String start = "{\"action\":\"start\",\"meeting_id\":2000000001,\"meeting_uuid\":\"uuid-1\"}";

        CallComingActivity prompt = call(1, item);
        assertEquals("Weekly已经开始，是否加入？", ((TextView) prompt.findViewById(R.id.topic)).getText().toString());
        prompt.findViewById(R.id.btnAccept).performClick();
        idle();
        assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, meetings.getMeetingStatus());
        assertEquals(2000000001L, meetings.getCurrentRtcMeetingNumber());
        // sentWith returns the first broadcast containing "start", and it must match exactly.
        assertEquals(start, sentWith("\"start\""));
        meetings.leaveCurrentMeeting(false);
        idle();
        // Leaving the meeting also finishes the prompt.
        assertTrue(prompt.isFinishing());

        call(1, item).findViewById(R.id.btnAccept).performClick();
        idle();
        assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, meetings.getMeetingStatus());
        // remove drops one copy; if the second accept had sent start again, sentWith would still
        // find it.
        sent.remove(start);
        assertEquals(null, sentWith("\"start\""));
    }

    private CallComingActivity call(int flag, Serializable data) {
        // The screen reads its mode from "flag" and its payload from the Serializable "data".
        Intent intent = new Intent(BaseApp.getAppContext(), CallComingActivity.class).putExtra("flag", flag).putExtra("data", data);
        return open(CallComingActivity.class, intent);
    }

    private static ResultBean invite() {
        ResultBean invite = new ResultBean();
        invite.action = "invite";
        invite.host_name = "Bob";
        invite.meeting_id = 2000000002L;
        return invite;
    }

    /** A message of another client, under the shared key. */
    private static String shared(String json) throws Exception {
        // Same derivation as getEncodeString without a user_token: the first 16 hex characters of
        // the MD5 are the key, the last 16 the iv, and the marker is prepended.
        String key = EncryptionUtil.encodeByMD5("YOUR_AUTH_SECRET");
        return "YwyZzZtSdI" + EncryptionUtil.encodeByOpenSSL(key.substring(0, 16), key.substring(16), json);
    }
}
