// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

public class ZoomError {
    public static final int ZOOM_ERROR_SUCCESS = 0;
}
