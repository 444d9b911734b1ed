// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

public class MeetingOptions {
}
