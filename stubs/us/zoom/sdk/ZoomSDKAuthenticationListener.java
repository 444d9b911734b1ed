// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

public interface ZoomSDKAuthenticationListener {
    void onZoomSDKLoginResult(long result);

    void onZoomSDKLogoutResult(long result);

    void onZoomIdentityExpired();

    void onZoomAuthIdentityExpired();
}
