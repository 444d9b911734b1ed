// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

/** Join settings held in memory. The app sets only auto-connect; the other two stay off. */
public class MeetingSettingsHelper {
    private boolean mAutoConnectVoIP;

    public boolean isTurnOffMyVideoWhenJoinMeetingEnabled() {
        return false;
    }

    public boolean isMuteMyMicrophoneWhenJoinMeetingEnabled() {
        return false;
    }

    public boolean isAutoConnectVoIPWhenJoinMeetingEnabled() {
        return mAutoConnectVoIP;
    }

    public void setAutoConnectVoIPWhenJoinMeeting(boolean enable) {
        mAutoConnectVoIP = enable;
    }
}
