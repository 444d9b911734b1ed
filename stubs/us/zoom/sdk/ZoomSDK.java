// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Held in memory, no server behind it: any name and password sign in. Results reach the
 * listeners later on the main thread. The static hooks are for tests only.
 */
public class ZoomSDK {
    private static ZoomSDK sInstance;
    static boolean sHostAbsent;
    private static long sNextLoginResult;

    private final List<ZoomSDKAuthenticationListener> mAuthListeners = new ArrayList<>();
    private final MeetingSettingsHelper mSettings = new MeetingSettingsHelper();
    private final MeetingService mMeetingService = new MeetingService(this);
    private final PreMeetingService mPreMeetingService = new PreMeetingService(this);
    private boolean mInitialized;
    /** The signed-in user; null when no login of this process stands. */
    String mUserName;

    public static synchronized ZoomSDK getInstance() {
        if (sInstance == null) {
            sInstance = new ZoomSDK();
        }
        return sInstance;
    }

    /** Test hook: forgets the instance and the hooks, as a new process would. */
    public static synchronized void reset() {
        sInstance = null;
        sHostAbsent = false;
        sNextLoginResult = 0;
    }

    /** Test hook: while true, joins stop at MEETING_STATUS_WAITINGFORHOST. */
    public static void setHostAbsent(boolean absent) {
        sHostAbsent = absent;
    }

    /** Test hook: the result of the next login only (e.g. 1019, locked account). */
    public static void setNextLoginResult(long result) {
        sNextLoginResult = result;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static long newMeetingNumber() {
        return 1000000000L + (long) (Math.random() * 9000000000L);
    }

    public void initialize(Context context, String appKey, String appSecret, String domain,
                           final ZoomSDKInitializeListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                mInitialized = true;
                listener.onZoomSDKInitializeResult(ZoomError.ZOOM_ERROR_SUCCESS, 0);
            }
        });
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /** 0, then onZoomSDKLoginResult; 1 and no callback before initialization. */
    public int loginWithZoom(final String userName, String password) {
        if (!mInitialized) {
            return 1;
        }
        final long result = sNextLoginResult;
        sNextLoginResult = 0;
        post(new Runnable() {
            @Override
            public void run() {
                mUserName = result == 0 ? userName : null;
                notifyAuth(true, result);
            }
        });
        return 0;
    }

    /** 0, then onZoomSDKLoginResult(0), while a login of this process stands; else 1. */
    public int tryAutoLoginZoom() {
        if (mUserName == null) {
            return 1;
        }
        post(new Runnable() {
            @Override
            public void run() {
                notifyAuth(true, 0);
            }
        });
        return 0;
    }

    public boolean logoutZoom() {
        post(new Runnable() {
            @Override
            public void run() {
                mUserName = null;
                mPreMeetingService.clear();
                notifyAuth(false, 0);
            }
        });
        return true;
    }

    public boolean isLoggedIn() {
        return mUserName != null;
    }

    public void addAuthenticationListener(ZoomSDKAuthenticationListener listener) {
        mAuthListeners.add(listener);
    }

    public void removeAuthenticationListener(ZoomSDKAuthenticationListener listener) {
        mAuthListeners.remove(listener);
    }

    /** null until the SDK is initialized, which the app's callers test for. */
    public MeetingService getMeetingService() {
        return mInitialized ? mMeetingService : null;
    }

    public InMeetingService getInMeetingService() {
        return mMeetingService.mInMeetingService;
    }

    public PreMeetingService getPreMeetingService() {
        return mPreMeetingService;
    }

    public MeetingSettingsHelper getMeetingSettingsHelper() {
        return mSettings;
    }

    private void notifyAuth(boolean login, long result) {
        for (ZoomSDKAuthenticationListener listener : new ArrayList<>(mAuthListeners)) {
            if (login) {
                listener.onZoomSDKLoginResult(result);
            } else {
                listener.onZoomSDKLogoutResult(result);
            }
        }
    }
}
