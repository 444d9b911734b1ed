// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

import java.util.List;

public interface InMeetingServiceListener {
    void onMeetingLeaveComplete(long l);
    void onMeetingUserJoin(List<Long> list);
    void onMeetingUserLeave(List<Long> list);
    void onMeetingUserUpdated(long l);
    void onMeetingFail(int i, int i1);
    void onMeetingActiveVideo(long l);
    void onSinkAllowAttendeeChatNotification(int i);
    void onSinkAttendeeChatPriviledgeChanged(int i);
    void onUserNetworkQualityChanged(long l);
    void onHostAskUnMute(long l);
    void onHostAskStartVideo(long l);
    void onActiveVideoUserChanged(long l);
    void onActiveSpeakerVideoUserChanged(long l);
    void onSpotlightVideoChanged(boolean active);
    void onMicrophoneStatusError(InMeetingAudioController.MobileRTCMicrophoneError mobileRTCMicrophoneError);
    void onUserAudioStatusChanged(long l);
    void onMeetingNeedColseOtherMeeting(InMeetingEventHandler inMeetingEventHandler);
    void onMeetingNeedPasswordOrDisplayName(boolean b, boolean b1, InMeetingEventHandler inMeetingEventHandler);
    void onWebinarNeedRegister();
    void onJoinWebinarNeedUserNameAndEmail(InMeetingEventHandler inMeetingEventHandler);
    void onMeetingSecureKeyNotification(byte[] bytes);
    void onChatMessageReceived(InMeetingChatMessage inMeetingChatMessage);
    void onFreeMeetingReminder(boolean b, boolean b1, boolean b2);
    void onMeetingHostChanged(long l);
    void onMeetingCoHostChanged(long l);
    void onLowOrRaiseHandStatusChanged(long l, boolean b);
    void onUserNameChanged(long l, String s);
    void onUserAudioTypeChanged(long l);
    void onMyAudioSourceTypeChanged(int i);
    void onUserVideoStatusChanged(long l);
    void onSilentModeChanged(boolean enabled);
}
