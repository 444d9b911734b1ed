// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

/** My audio in the current meeting: connected unless joined with no_audio. */
public class InMeetingAudioController {
    /** Appears only in listener signatures. */
    public enum MobileRTCMicrophoneError {
    }

    private final InMeetingService mService;
    boolean mConnected;
    boolean mMuted;

    InMeetingAudioController(InMeetingService service) {
        mService = service;
    }

    public boolean isAudioConnected() {
        return mConnected && mService.isMeetingConnected();
    }

    public boolean isMyAudioMuted() {
        return mMuted;
    }

    /** Tells each InMeetingServiceListener onUserAudioStatusChanged(my id) later. */
    public void muteMyAudio(boolean mute) {
        mMuted = mute;
        mService.notifyMyStatus(true);
    }
}
