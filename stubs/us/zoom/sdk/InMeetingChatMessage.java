// Stand-in for the meeting SDK: only what the app calls.
package us.zoom.sdk;

/** Appears only in listener signatures. */
public interface InMeetingChatMessage {
}
