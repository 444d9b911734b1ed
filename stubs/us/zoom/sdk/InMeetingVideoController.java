// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

/** My video in the current meeting. */
public class InMeetingVideoController {
    private final InMeetingService mService;
    boolean mMuted;

    InMeetingVideoController(InMeetingService service) {
        mService = service;
    }

    public boolean canUnmuteMyVideo() {
        return mService.isMeetingConnected();
    }

    public boolean isMyVideoMuted() {
        return mMuted;
    }

    /** Tells each InMeetingServiceListener onUserVideoStatusChanged(my id) later. */
    public void muteMyVideo(boolean mute) {
        mMuted = mute;
        mService.notifyMyStatus(false);
    }
}
