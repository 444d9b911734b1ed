// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

public class InMeetingUserInfo {
    private final String mUserName;

    InMeetingUserInfo(String userName) {
        mUserName = userName;
    }

    public String getUserName() {
        return mUserName;
    }
}
