/*
 * Stand-in for the group-recycler-adapter library (com.githang), which no registry serves: only
 * the members this app calls. Called when a group's title row is clicked.
 */
package com.githang.groundrecycleradapter;

import android.view.View;

public interface OnGroupClickListener {
    void onGroupItemClick(View itemView, int groupPosition);
}
