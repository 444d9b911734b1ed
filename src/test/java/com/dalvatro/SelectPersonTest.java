/*
 * Exercises SelectPersonActivity, the ListView-based SelectPersonActivityCopy, and the schedule
 * and edit screens the list hands off to, all against the test server's member groups. The flag
 * extra picks the mode. Flag 1 starts an instant meeting and invites, 2 schedules, 3 calls members
 * into a running meeting, and 0 edits a scheduled meeting's members. Tests open the list, wait for
 * its rows, click rows by adapter position, press btnNext, and then read the JSON sent over the
 * socket. RecyclerView positions count group headers, so position 2 is Bob under Sales, 4 is Bob
 * under Support and 5 is Carol.
 */
package com.dalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.Member;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.service.WebSocketService;
import com.dalvatro.utils.AppPreference;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import us.zoom.sdk.InstantMeetingOptions;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

/** Start meeting and invite, invite into a running meeting, schedule, edit members. */
public class SelectPersonTest extends JobTestBase {
    /** The intent a button of the meeting tab of MainActivity starts. */
    private Intent fromMeetingTab(int button) {
        // An explicit Intent gives the activity a component. The started intent is then taken from
        // the shadow's queue, which yields null if the click started nothing.
        MainActivity main = open(MainActivity.class, new Intent(BaseApp.getAppContext(), MainActivity.class));
        idle();
        main.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the list and waits for its 7 rows: Sales (Alice, Bob), Support (Bob, Carol, Dave). */
    private SelectPersonActivity openList(Intent intent) throws Exception {
        // Loading is asynchronous, so the helper polls until the adapter holds seven rows: two
        // group headers plus five member rows, with Bob appearing once per group.
        SelectPersonActivity select = open(SelectPersonActivity.class, intent);
        RecyclerView rv = select.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 7);
        return select;
    }

    private static View row(SelectPersonActivity select, int position) {
        RecyclerView rv = select.findViewById(R.id.rv);
        // RecyclerView only creates holders for rows it has laid out. Measuring and laying out at
        // 480 by 4000 pixels fits all seven rows; without it, findViewHolderForAdapterPosition
        // returns null for unlaid rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(SelectPersonActivity select, int position, int id) {
        return ((TextView) row(select, position).findViewById(id)).getText().toString();
    }

    private JSONObject sentAction(String action) throws Exception {
        // Polls until some sent message contains the action name in quotes, then parses that
        // message as JSON.
        waitFor(() -> sentWith("\"" + action + "\"") != null);
        return new JSONObject(sentWith("\"" + action + "\""));
    }

    @Test
    public void startMeetingListsGroupsReloadsOnStatusAndInvitesCheckedMembers() throws Exception {
        signIn(ALICE);
        Intent intent = fromMeetingTab(R.id.start_meeting);
        // With no meeting running, the start button opens the list in flag 1 mode.
        assertEquals(1, intent.getIntExtra("flag", 0));
        SelectPersonActivity select = openList(intent);
        StringBuilder rows = new StringBuilder();
        // Header rows show team_title and member rows show name, so the id read depends on the row
        // kind at each position.
        int[] ids = {R.id.team_title, R.id.name, R.id.name, R.id.team_title, R.id.name, R.id.name, R.id.name};
        for (int i = 0; i < 7; i++) {
            rows.append(text(select, i, ids[i])).append(',');
        }
        assertEquals("Sales,Alice,Bob,Support,Bob,Carol,Dave,", rows.toString());
        // Before Alice's socket is up, her row shows the offline status text.
        assertEquals("离线", text(select, 1, R.id.status));

        // Alice's socket login makes the server broadcast "status"; the list reloads with her online.
        ServiceController<WebSocketService> socket = Robolectric.buildService(WebSocketService.class).create().startCommand(0, 1);
        try {
            RecyclerView rv = select.findViewById(R.id.rv);
            waitFor(() -> rv.getAdapter().getItemCount() == 7 && "在线".equals(text(select, 1, R.id.status)));
            // Clicking Bob's Sales row checks him, so the invite lists only him.
            row(select, 2).performClick();
            assertTrue(((CheckBox) row(select, 2).findViewById(R.id.checkbox)).isChecked());
            select.findViewById(R.id.btnNext).performClick();
            JSONObject invite = sentAction("invite");
            // Type 1 is the invite sent for an instant meeting; scheduling below sends type 2.
            assertEquals(1, invite.getInt("type"));
            assertEquals("[\"" + BOB + "\"]", invite.getJSONArray("parties").toString());
            MeetingService meetings = ZoomSDK.getInstance().getMeetingService();
            assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, meetings.getMeetingStatus());
            // The invite's meeting_id is the number of the meeting the SDK just started.
            assertEquals(meetings.getCurrentRtcMeetingNumber(), invite.getLong("meeting_id"));
        } finally {
            socket.destroy();
        }
    }

    @Test
    public void failedLoadLeavesReloadWorkingAndAReloadKeepsTheShownRows() throws Exception {
        signIn(ALICE);
        // failApi makes the first load fail, which the list reports with the schedule_fail toast.
        failApi();
        SelectPersonActivity select = open(SelectPersonActivity.class,
                new Intent(BaseApp.getAppContext(), SelectPersonActivity.class).putExtra("flag", 1));
        waitFor(() -> select.getString(R.string.schedule_fail).equals(ShadowToast.getTextOfLatestToast()));

        // Pointing zoom_domain back at the test server lets the next load succeed. The status
        // broadcast is what triggers that reload.
        AppPreference.setStringValue("zoom_domain", server.getUrl());
        ResultBean status = new ResultBean();
        status.action = "status";
        Intent statusChanged = new Intent("action_receive_msg").putExtra("result", status);
        LocalBroadcastManager.getInstance(select).sendBroadcast(statusChanged);
        RecyclerView rv = select.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 7);
        // A second status, delivered synchronously, must still leave exactly seven rows, so a
        // reload replaces rows instead of appending to them.
        LocalBroadcastManager.getInstance(select).sendBroadcastSync(statusChanged);
        assertEquals(7, rv.getAdapter().getItemCount());
    }

    @Test
    public void startTappedAgainInvitesOncePerStart() throws Exception {
        signIn(ALICE);
        SelectPersonActivity select = openList(new Intent(BaseApp.getAppContext(), SelectPersonActivity.class).putExtra("flag", 1));
        // Two presses with an idle between them send two invites: each press starts its own
        // meeting and invites once for it.
        select.findViewById(R.id.btnNext).performClick();
        idle();
        select.findViewById(R.id.btnNext).performClick();
        idle();
        assertEquals(2, sent.stream().filter(msg -> msg.contains("\"invite\"")).count());
    }

    @Test
    public void copyReloadsAfterAFailedLoadAndKeepsAPersonCheckedInTwoGroups() throws Exception {
        signIn(ALICE);
        failApi();
        // The copy screen in flag 3 mode is a callout list. After a failed load, clicking its
        // network view reloads it.
        SelectPersonActivityCopy copy = open(SelectPersonActivityCopy.class,
                new Intent(BaseApp.getAppContext(), SelectPersonActivityCopy.class).putExtra("flag", 3));
        waitFor(() -> copy.getString(R.string.schedule_fail).equals(ShadowToast.getTextOfLatestToast()));

        AppPreference.setStringValue("zoom_domain", server.getUrl());
        copy.findViewById(R.id.network).performClick();
        ListView list = copy.findViewById(R.id.rv);
        // Five rows here, one per member entry, with Bob listed under each group.
        waitFor(() -> list.getAdapter().getCount() == 5);
        // Bob under Sales, then Bob under Support
        list.performItemClick(null, 1, 1);
        // Checking the same person in a second group neither unchecks nor duplicates him, so the
        // callout lists Bob once.
        list.performItemClick(null, 2, 2);
        copy.findViewById(R.id.btnNext).performClick();
        assertEquals("[\"" + BOB + "\"]", sentAction("callout").getJSONArray("parties").toString());
    }

    @Test
    public void usePmiSwitchStartsThePersonalMeeting() throws Exception {
        signIn(ALICE);
        SelectPersonActivity select = openList(new Intent(BaseApp.getAppContext(), SelectPersonActivity.class).putExtra("flag", 1));
        // Turning on the PMI switch loads the personal meeting number from the server. btnNext
        // then starts that meeting instead of an instant one.
        select.findViewById(R.id.switchUsePmi).performClick();
        TextView pmi = select.findViewById(R.id.pmi_meeting_number);
        waitFor(() -> "2000000001".equals(pmi.getText().toString()));
        select.findViewById(R.id.btnNext).performClick();
        waitFor(() -> ZoomSDK.getInstance().getMeetingService().getMeetingStatus() == MeetingStatus.MEETING_STATUS_INMEETING);
        assertEquals(2000000001L, ZoomSDK.getInstance().getMeetingService().getCurrentRtcMeetingNumber());
    }

    @Test
    public void listStaysEmptyWhenNotSignedIn() {
        // Without a signed-in user, no groups are loaded, so the empty view shows and the list
        // container stays hidden.
        SelectPersonActivity select = open(SelectPersonActivity.class,
                new Intent(BaseApp.getAppContext(), SelectPersonActivity.class).putExtra("flag", 1));
        idle();
        assertEquals(View.VISIBLE, select.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, select.findViewById(R.id.listContainer).getVisibility());
    }

    @Test
    public void inviteIntoRunningMeetingCallsOutCheckedMembersOrPrompts() throws Exception {
        signIn(ALICE);
        MeetingService meetings = ZoomSDK.getInstance().getMeetingService();
        // A running meeting makes the meeting tab's start button open the list in flag 3 mode
        // instead of 1.
        meetings.startInstantMeeting(BaseApp.getAppContext(), new InstantMeetingOptions());
        waitFor(() -> meetings.getMeetingStatus() == MeetingStatus.MEETING_STATUS_INMEETING);
        Intent intent = fromMeetingTab(R.id.start_meeting);
        assertEquals(3, intent.getIntExtra("flag", 0));
        SelectPersonActivity select = openList(intent);

        // Pressing btnNext with nothing checked only shows a prompt toast and keeps the screen
        // open.
        select.findViewById(R.id.btnNext).performClick();
        assertEquals("您还没选择参会人", ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());

        // Position 5 is Carol under Support. The callout goes to the running meeting's number, and
        // the screen then closes.
        row(select, 5).performClick();
        select.findViewById(R.id.btnNext).performClick();
        JSONObject callout = sentAction("callout");
        assertEquals("[\"carol@example.com\"]", callout.getJSONArray("parties").toString());
        assertEquals(meetings.getCurrentRtcMeetingNumber(), callout.getLong("meeting_id"));
        assertTrue(select.isFinishing());
    }

    @Test
    public void scheduleInvitesChosenMembersAndSetsAlarm() throws Exception {
        signIn(ALICE);
        // Flag 2 is scheduling: the list passes the checked members on to ScheduleMeetingActivity
        // instead of inviting them.
        Intent intent = fromMeetingTab(R.id.schedule_meeting);
        assertEquals(2, intent.getIntExtra("flag", 0));
        SelectPersonActivity select = openList(intent);
        row(select, 2).performClick();
        select.findViewById(R.id.btnNext).performClick();
        ScheduleMeetingActivity schedule = open(ScheduleMeetingActivity.class, shadowOf(select).getNextStartedActivity());
        assertEquals("Bob", ((TextView) schedule.findViewById(R.id.member_names)).getText().toString());

        // Saving schedules the meeting in the SDK and sends a type 2 invite. Its meeting_uuid is
        // the scheduled item's unique id as a string, which maps back to the meeting number.
        schedule.findViewById(R.id.txt_top_save).performClick();
        JSONObject invite = sentAction("invite");
        assertEquals(2, invite.getInt("type"));
        assertEquals("[\"" + BOB + "\"]", invite.getJSONArray("parties").toString());
        long uniqueId = Long.parseLong(invite.getString("meeting_uuid"));
        assertEquals(ZoomSDK.getInstance().getPreMeetingService().getMeetingItemByUniqueId(uniqueId).getMeetingNumber(),
                invite.getLong("meeting_id"));
        assertTrue(schedule.isFinishing());

        // The alarm opens CallComingActivity with flag 1 and the meeting's data, so the reminder
        // carries the same meeting number the invite sent.
        AlarmManager alarms = (AlarmManager) schedule.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CallComingActivity.class.getName(), fired.getComponent().getClassName());
        assertEquals(1, fired.getIntExtra("flag", 0));
        assertEquals(invite.getLong("meeting_id"), ((MeetingMemberBean) fired.getSerializableExtra("data")).meeting_id);
    }

    @Test
    public void editMembersReplacesTheMeetingsMembersWithTheSelection() throws Exception {
        signIn(ALICE);
        Member bob = new Member();
        bob.name = "Bob";
        bob.email = BOB;
        // Seeding the selection with Bob makes the list, opened from the schedule screen, start
        // with him checked.
        BaseApp.setSelectMember(Collections.singletonList(bob));
        ScheduleMeetingActivity schedule = open(ScheduleMeetingActivity.class,
                new Intent(BaseApp.getAppContext(), ScheduleMeetingActivity.class));
        ((TextView) schedule.findViewById(R.id.edit_topic)).setText("Review");
        schedule.findViewById(R.id.select_member).performClick();
        Intent intent = shadowOf(schedule).getNextStartedActivity();
        // Flag 0 is the edit mode, and the list continues to EditMeetingActivity.
        assertEquals(0, intent.getIntExtra("flag", -1));
        SelectPersonActivity select = openList(intent);
        // Row 4, Bob under Support, starts checked from the seeded selection.
        assertTrue(((CheckBox) row(select, 4).findViewById(R.id.checkbox)).isChecked());

        // Clicking Bob's Sales row unchecks him and clicking Carol checks her, so the edit screen
        // lists Carol only.
        row(select, 2).performClick();
        row(select, 5).performClick();
        select.findViewById(R.id.btnNext).performClick();
        EditMeetingActivity edit = open(EditMeetingActivity.class, shadowOf(select).getNextStartedActivity());
        assertEquals("Carol", ((TextView) edit.findViewById(R.id.member_names)).getText().toString());
        // The topic typed before choosing members is carried through to the edit screen.
        assertEquals("Review", ((TextView) edit.findViewById(R.id.edit_topic)).getText().toString());
    }
}
