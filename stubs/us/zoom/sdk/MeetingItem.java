// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

public class MeetingItem {
    long mUniqueId;
    long mMeetingNumber;
    String mPassword = "";
    boolean mPersonal;
    private String mTopic;
    /**
     * Start time and duration are stored but cannot be read back here, whereas the SDK's
     * MeetingItem also offers getStartTime and getDurationInMinutes.
     */
    private long mStartTime;
    private int mDurationInMinutes;

    public void setMeetingTopic(String topic) {
        mTopic = topic;
    }

    public String getMeetingTopic() {
        return mTopic;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public void setDurationInMinutes(int minutes) {
        mDurationInMinutes = minutes;
    }

    public long getMeetingNumber() {
        return mMeetingNumber;
    }

    public long getMeetingUniqueId() {
        return mUniqueId;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isPersonalMeeting() {
        return mPersonal;
    }
}
