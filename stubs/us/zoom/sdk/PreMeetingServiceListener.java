// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

import java.util.List;

public interface PreMeetingServiceListener {
    void onListMeeting(int errorCode, List<Long> meetings);

    void onUpdateMeeting(int errorCode, long meetingUniqueId);

    void onDeleteMeeting(int errorCode);

    void onScheduleMeeting(int errorCode, long meetingUniqueId);
}
