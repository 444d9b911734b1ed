/*
 * Binds one Member to a list row for a RecyclerView. The constructor looks up the name label,
 * checkbox and status label once, and update() copies the member's name, status and checked flag
 * into them each time the row is bound.
 */
package com.dalvatro;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvatro.bean.Member;

public class MemberViewHolder extends RecyclerView.ViewHolder {
    private final TextView mNameView;
    private final CheckBox mCheckbox;
    private final TextView mStatus;

    public MemberViewHolder(View view) {
        super(view);
        mNameView = view.findViewById(R.id.name);
        mCheckbox = view.findViewById(R.id.checkbox);
        mStatus = view.findViewById(R.id.status);
    }

    public void update(Member member) {
        mNameView.setText(member.name);
        // Status 0, 1 and 2 each set a label and a matching start-side icon. Any other value
        // touches neither, so a recycled row keeps the status text and icon of the member it
        // showed before.
        switch (member.status) {
            case 0://offline
                mStatus.setText("离线");
                mStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.status_offline, 0, 0, 0);
                break;

            case 1://online
                mStatus.setText("在线");
                mStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.status_online, 0, 0, 0);
                break;
            case 2://busy
                mStatus.setText("会议中");
                mStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.status_busy, 0, 0, 0);
                break;

        }
        mCheckbox.setChecked(member.isChecked);
    }
}
