package com.dalvatro;

import com.dalvatro.bean.MeetingMemberBean;

/**
 * The meeting form of ScheduleMeetingActivity for a meeting passed in the meeting_item extra,
 * whose members SelectPersonActivity (flag 0) has just replaced.
 */
public class EditMeetingActivity extends ScheduleMeetingActivity {

    @Override
    protected MeetingMemberBean getMeetingItem() {
        return (MeetingMemberBean) getIntent().getSerializableExtra("meeting_item");
    }
}
