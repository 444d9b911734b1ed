/*
 * Entry tab with three buttons, each opening another screen. Start and schedule both open
 * SelectPersonActivity and differ only in the int flag extra. For start, that flag is decided at
 * click time from the SDK's current meeting status. Join opens JoinActivity. Every transition uses
 * the same bottom-to-top animation on the host activity.
 */
package com.dalvatro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

/**
 * First tab of MainActivity: start (or, while in a meeting, invite into it), schedule and join.
 */
public class MeetingFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meeting, container, false);
        view.findViewById(R.id.start_meeting).setOnClickListener(this);
        view.findViewById(R.id.schedule_meeting).setOnClickListener(this);
        view.findViewById(R.id.join_meeting).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.start_meeting) {
            // flag 3 invites into the running meeting, flag 1 starts a new one
            boolean inMeeting = ZoomSDK.getInstance().getMeetingService().getMeetingStatus()
                    == MeetingStatus.MEETING_STATUS_INMEETING;
            openSelectPerson(inMeeting ? 3 : 1);
        } else if (id == R.id.schedule_meeting) {
            // Flag 2 is the scheduling case, whatever the current meeting status.
            openSelectPerson(2);
        } else if (id == R.id.join_meeting) {
            startActivity(new Intent(getActivity(), JoinActivity.class));
            // The animation is set on the host activity, because a fragment has no transition of
            // its own.
            getActivity().overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
        }
    }

    /**
     * Shared by start and schedule. The flag is the only extra, so the selection screen gets no
     * members and must let the user pick them.
     */
    private void openSelectPerson(int flag) {
        Intent intent = new Intent(getActivity(), SelectPersonActivity.class);
        intent.putExtra("flag", flag);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
    }
}
