/*
 * Stand-in for the group-recycler-adapter library (com.githang), which no registry serves: only
 * the members this app calls. Called when a child row is clicked, with its group and its place in
 * that group.
 */
package com.githang.groundrecycleradapter;

import android.view.View;

public interface OnChildClickListener {
    void onChildClick(View itemView, int groupPosition, int childPosition);
}
