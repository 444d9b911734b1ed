// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The signed-in user's meetings, in memory. Results reach the listeners later on the main thread. */
public class PreMeetingService {
    private final ZoomSDK mSdk;
    private final List<PreMeetingServiceListener> mListeners = new ArrayList<>();
    private final Map<Long, MeetingItem> mItems = new LinkedHashMap<>();
    // From the clock, so that a later process hands out none of an earlier one's ids.
    private long mNextUniqueId = System.currentTimeMillis();

    PreMeetingService(ZoomSDK sdk) {
        mSdk = sdk;
    }

    public void addListener(PreMeetingServiceListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(PreMeetingServiceListener listener) {
        mListeners.remove(listener);
    }

    public MeetingItem createScheduleMeetingItem() {
        return new MeetingItem();
    }

    /** Gives the item an id, a fresh number and a 6-digit password; then onScheduleMeeting(0, id). */
    public void scheduleMeeting(MeetingItem item) {
        final long id = mNextUniqueId++;
        item.mUniqueId = id;
        item.mMeetingNumber = ZoomSDK.newMeetingNumber();
        item.mPassword = String.valueOf(100000 + item.mMeetingNumber % 900000);
        mItems.put(id, item);
        post(id);
    }

    /**
     * onListMeeting(0, ids). A signed-in user's personal meeting is among them; its number and id
     * are 1000000000 + (userName.hashCode() & 0x7fffffff).
     */
    public void listMeeting() {
        if (mSdk.mUserName != null) {
            MeetingItem personal = new MeetingItem();
            personal.mPersonal = true;
            personal.mMeetingNumber = 1000000000L + (mSdk.mUserName.hashCode() & 0x7fffffffL);
            personal.mUniqueId = personal.mMeetingNumber;
            mItems.put(personal.mUniqueId, personal);
        }
        post(-1);
    }

    /** null for an unknown id. */
    public MeetingItem getMeetingItemByUniqueId(long uniqueId) {
        return mItems.get(uniqueId);
    }

    /** On sign-out. */
    void clear() {
        mItems.clear();
    }

    /** A scheduled id, or -1 for the list. */
    private void post(final long scheduledId) {
        final List<Long> ids = new ArrayList<>(mItems.keySet());
        ZoomSDK.post(new Runnable() {
            @Override
            public void run() {
                for (PreMeetingServiceListener listener : new ArrayList<>(mListeners)) {
                    if (scheduledId < 0) {
                        listener.onListMeeting(0, ids);
                    } else {
                        listener.onScheduleMeeting(0, scheduledId);
                    }
                }
            }
        });
    }
}
