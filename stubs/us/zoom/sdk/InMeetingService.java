// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The local user's state in the current meeting, in memory. MeetingService fills it. */
public class InMeetingService {
    static final long MY_USER_ID = 16778240L;

    private final MeetingService mMeetingService;
    private final List<InMeetingServiceListener> mListeners = new ArrayList<>();
    private final InMeetingAudioController mAudio = new InMeetingAudioController(this);
    private final InMeetingVideoController mVideo = new InMeetingVideoController(this);
    private InMeetingUserInfo mMyUserInfo;
    private boolean mHost;
    private String mTopic;

    InMeetingService(MeetingService meetingService) {
        mMeetingService = meetingService;
    }

    public void addListener(InMeetingServiceListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(InMeetingServiceListener listener) {
        mListeners.remove(listener);
    }

    public InMeetingAudioController getInMeetingAudioController() {
        return mAudio;
    }

    public InMeetingVideoController getInMeetingVideoController() {
        return mVideo;
    }

    public long getCurrentMeetingNumber() {
        return mMeetingService.getCurrentRtcMeetingNumber();
    }

    /** 0 when not in a meeting. */
    public long getMyUserID() {
        return mMyUserInfo == null ? 0 : MY_USER_ID;
    }

    /** null when not in a meeting. */
    public InMeetingUserInfo getMyUserInfo() {
        return mMyUserInfo;
    }

    public boolean isHostUser(long userId) {
        return mHost && userId == getMyUserID();
    }

    public boolean isMeetingHost() {
        return mHost;
    }

    public boolean isMeetingConnected() {
        return mMeetingService.getMeetingStatus() == MeetingStatus.MEETING_STATUS_INMEETING;
    }

    /** Only the local user is held here, and cannot be removed. */
    public boolean removeUser(long userId) {
        return false;
    }

    public void setMeetingTopic(String topic) {
        mTopic = topic;
    }

    /** On entering; the join settings give the first mute states. */
    void enter(String userName, boolean audio, boolean host, MeetingSettingsHelper settings) {
        mMyUserInfo = new InMeetingUserInfo(userName);
        mHost = host;
        mTopic = null;
        mAudio.mConnected = audio;
        mAudio.mMuted = settings.isMuteMyMicrophoneWhenJoinMeetingEnabled();
        mVideo.mMuted = settings.isTurnOffMyVideoWhenJoinMeetingEnabled();
    }

    /** Right after INMEETING was reported: the user join, then the host change if hosting. */
    void notifyJoined() {
        for (InMeetingServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onMeetingUserJoin(Collections.singletonList(MY_USER_ID));
        }
        if (mHost) {
            for (InMeetingServiceListener listener : new ArrayList<>(mListeners)) {
                listener.onMeetingHostChanged(MY_USER_ID);
            }
        }
    }

    /** Before IDLE is reported. */
    void clear() {
        mMyUserInfo = null;
        mHost = false;
    }

    /** Right after IDLE was reported. */
    void notifyLeft() {
        for (InMeetingServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onMeetingLeaveComplete(0);
        }
    }

    /** Later, onUserAudioStatusChanged or onUserVideoStatusChanged for the local user. */
    void notifyMyStatus(final boolean audio) {
        ZoomSDK.post(new Runnable() {
            @Override
            public void run() {
                for (InMeetingServiceListener listener : new ArrayList<>(mListeners)) {
                    if (audio) {
                        listener.onUserAudioStatusChanged(MY_USER_ID);
                    } else {
                        listener.onUserVideoStatusChanged(MY_USER_ID);
                    }
                }
            }
        });
    }
}
