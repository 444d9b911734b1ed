/*
 * Drives MainActivity under Robolectric to check its bottom tabs, the back-twice exit, and the
 * meetings it joins from notification and link intents. Each test signs a user in through the base
 * class where needed, then opens or builds the activity. It then calls idle() so queued
 * main-thread work and SDK callbacks land before any assertion. Socket traffic is checked through
 * sentWith, which finds a message the app sent by substring and returns null when none matches.
 */
package com.dalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvatro.bean.MeetingMemberBean;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

/** Main tabs, join from notification. */
public class MainActivityTest extends JobTestBase {

    /**
     * A down event followed by an up event gives the activity one complete back press, as a real
     * key would deliver it.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Returns the last non-hidden fragment in the manager's list, or null when there are none. The
     * tabs hide the inactive fragment instead of removing it, so both stay in the list.
     */
    private static Fragment shown(MainActivity main) {
        Fragment visible = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                visible = f;
            }
        }
        return visible;
    }

    @Test
    public void tabsSwitchWithTitleSocketLoginAndBackTwiceExits() throws Exception {
        signIn(ALICE);
        MainActivity main = open(MainActivity.class, null);
        idle();
        TextView title = main.findViewById(R.id.txt_top_bar);
        assertTrue(shown(main) instanceof MeetingFragment);
        assertEquals(main.getString(R.string.instant_meeting), title.getText().toString());
        // The socket login carries the signed-in email, which shows MainActivity logged the socket
        // in as Alice.
        String client = sentWith("\"action\":\"client\"");
        assertTrue(client, client.contains("\"email\":\"" + ALICE + "\""));

        main.findViewById(R.id.rd_menu_setting).performClick();
        idle();
        assertTrue(shown(main) instanceof SettingFragment);
        assertEquals(main.getString(R.string.setting), title.getText().toString());
        main.findViewById(R.id.rd_menu_meeting).performClick();
        idle();
        assertTrue(shown(main) instanceof MeetingFragment);
        // Two fragments after visiting both tabs means switching back reused the MeetingFragment
        // instead of adding another.
        assertEquals(2, main.getSupportFragmentManager().getFragments().size());

        // The first back only shows the again-exit toast and keeps the activity. A second back
        // straight after finishes it.
        back(main);
        assertEquals(main.getString(R.string.again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationJoinsAndSendsStartOncePerMeeting() throws Exception {
        signIn(ALICE);
        MeetingMemberBean bean = new MeetingMemberBean();
        // The meeting number and password travel in the Serializable data extra of the
        // NOTIFICATION action.
        bean.meeting_id = 987654321L;
        bean.password = "111222";
        Intent intent = new Intent("com.dalvatro.NOTIFICATION").putExtra("data", bean);
        ActivityController<MainActivity> main = build(MainActivity.class, intent);
        idle();
        MeetingService meetings = ZoomSDK.getInstance().getMeetingService();
        // The SDK reports the notification's number as the current meeting, so building the
        // activity was enough to join.
        assertEquals(987654321L, meetings.getCurrentRtcMeetingNumber());
        String start = sentWith("\"action\":\"start\"");
        assertTrue(start, start.contains("\"meeting_id\":987654321")
                && start.contains(meetings.getCurrentRtcMeetingID()));

        // Leaving and clearing the recorded messages lets the second delivery be checked on its
        // own.
        meetings.leaveCurrentMeeting(true);
        idle();
        sent.clear();
        // Delivering the same intent again rejoins the meeting but sends no second start, because
        // start goes out once per meeting.
        main.newIntent(intent);
        idle();
        assertEquals(987654321L, meetings.getCurrentRtcMeetingNumber());
        assertEquals(null, sentWith("\"action\":\"start\""));

        // A third delivery, while already in that meeting, finishes the activity.
        main.newIntent(intent);
        idle();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void notificationColdStartJoinsOnceTheSdkIsReady() throws Exception {
        // There is no signIn here. The join has to wait for SDK initialisation and must still
        // happen afterwards.
        MeetingMemberBean bean = new MeetingMemberBean();
        bean.meeting_id = 987654321L;
        build(MainActivity.class, new Intent("com.dalvatro.NOTIFICATION").putExtra("data", bean));
        idle();
        assertEquals(987654321L, ZoomSDK.getInstance().getMeetingService().getCurrentRtcMeetingNumber());
    }

    @Test
    public void linkAndNotificationJoinsLeaveWhileHostIsAbsent() throws Exception {
        signIn(ALICE);
        // With the host marked absent, the SDK refuses joins, so both routes end idle with the
        // same toast.
        ZoomSDK.setHostAbsent(true);
        MeetingService meetings = ZoomSDK.getInstance().getMeetingService();
        // A link uses ACTION_VIEW with a confno query, and its number differs from the
        // notification's number.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dalvatro://join?confno=222333444"));
        ActivityController<MainActivity> main = build(MainActivity.class, link);
        idle();
        assertEquals(MeetingStatus.MEETING_STATUS_IDLE, meetings.getMeetingStatus());
        assertEquals("请等待主持人加入", ShadowToast.getTextOfLatestToast());

        // Resetting the toast record proves the second toast comes from the notification join, not
        // the link.
        ShadowToast.reset();
        MeetingMemberBean bean = new MeetingMemberBean();
        bean.meeting_id = 987654321L;
        main.newIntent(new Intent("com.dalvatro.NOTIFICATION").putExtra("data", bean));
        idle();
        assertEquals(MeetingStatus.MEETING_STATUS_IDLE, meetings.getMeetingStatus());
        assertEquals("请等待主持人加入", ShadowToast.getTextOfLatestToast());
    }
}
