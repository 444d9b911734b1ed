// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Meeting status in memory; each step reaches the listeners later on the main thread. */
public class MeetingService {
    private final ZoomSDK mSdk;
    final InMeetingService mInMeetingService = new InMeetingService(this);
    private final List<MeetingServiceListener> mListeners = new ArrayList<>();
    private MeetingStatus mStatus = MeetingStatus.MEETING_STATUS_IDLE;
    private long mMeetingNumber;
    private String mMeetingId;

    MeetingService(ZoomSDK sdk) {
        mSdk = sdk;
    }

    public void addListener(MeetingServiceListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(MeetingServiceListener listener) {
        mListeners.remove(listener);
    }

    /** 1, with no callbacks, when meetingNo is not a number. */
    public int joinMeetingWithParams(Context context, JoinMeetingParams params, JoinMeetingOptions options) {
        // Ignores the password and the webinar token, unlike the real SDK, which rejects a wrong
        // meeting password.
        return enter(params.meetingNo, params.displayName, !options.no_audio, false);
    }

    public int startMeetingWithParams(Context context, StartMeetingParams params, MeetingOptions options) {
        return enter(params.meetingNo, mSdk.mUserName, true, true);
    }

    public int startInstantMeeting(Context context, InstantMeetingOptions options) {
        return enter(String.valueOf(ZoomSDK.newMeetingNumber()), mSdk.mUserName, true, true);
    }

    /** DISCONNECTING, then IDLE and onMeetingLeaveComplete(0). */
    public void leaveCurrentMeeting(boolean endMeeting) {
        // Ignores endMeeting; the real SDK ends the meeting for everyone when a host passes true.
        if (mStatus == MeetingStatus.MEETING_STATUS_IDLE) {
            return;
        }
        ZoomSDK.post(new Runnable() {
            @Override
            public void run() {
                setStatus(MeetingStatus.MEETING_STATUS_DISCONNECTING);
            }
        });
        ZoomSDK.post(new Runnable() {
            @Override
            public void run() {
                mMeetingNumber = 0;
                mMeetingId = null;
                mInMeetingService.clear();
                setStatus(MeetingStatus.MEETING_STATUS_IDLE);
                mInMeetingService.notifyLeft();
            }
        });
    }

    public MeetingStatus getMeetingStatus() {
        return mStatus;
    }

    public long getCurrentRtcMeetingNumber() {
        return mMeetingNumber;
    }

    public String getCurrentRtcMeetingID() {
        return mMeetingId;
    }

    /** No meeting screen to bring back. */
    public void returnToMeeting(Context context) {
    }

    public void resumeCurrentMeeting() {
    }

    /** CONNECTING, then INMEETING and the in-meeting join (or WAITINGFORHOST, see ZoomSDK). */
    private int enter(String meetingNo, final String userName, final boolean audio, final boolean host) {
        final long number;
        try {
            number = Long.parseLong(meetingNo);
        } catch (NumberFormatException e) {
            return 1;
        }
        ZoomSDK.post(new Runnable() {
            @Override
            public void run() {
                mMeetingNumber = number;
                mMeetingId = UUID.randomUUID().toString();
                setStatus(MeetingStatus.MEETING_STATUS_CONNECTING);
            }
        });
        ZoomSDK.post(new Runnable() {
            @Override
            public void run() {
                if (!host && ZoomSDK.sHostAbsent) {
                    // Nothing here ever moves on from this status, unlike the real SDK, which
                    // proceeds once the host starts.
                    setStatus(MeetingStatus.MEETING_STATUS_WAITINGFORHOST);
                    return;
                }
                mInMeetingService.enter(userName, audio, host, mSdk.getMeetingSettingsHelper());
                setStatus(MeetingStatus.MEETING_STATUS_INMEETING);
                mInMeetingService.notifyJoined();
            }
        });
        return 0;
    }

    private void setStatus(MeetingStatus status) {
        mStatus = status;
        for (MeetingServiceListener listener : new ArrayList<>(mListeners)) {
            listener.onMeetingStatusChanged(status, 0, 0);
        }
    }
}
