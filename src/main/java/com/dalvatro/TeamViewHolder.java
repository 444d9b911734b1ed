/*
 * Caches the title view once per row, so update only has to set the group name.
 */
package com.dalvatro;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvatro.bean.Team;

/**
 * Binds one group title row.
 */
class TeamViewHolder extends RecyclerView.ViewHolder {
    private final TextView mTitleView;

    TeamViewHolder(View view) {
        super(view);
        mTitleView = view.findViewById(R.id.team_title);
    }

    void update(Team team) {
        mTitleView.setText(team.name);
    }
}
