/*
 * Stand-in for the group-recycler-adapter library (com.githang), which no registry serves: only
 * the members this app calls. Spaces and draws dividers over a GroupRecyclerAdapter's rows: the
 * group divider above each title but the first, the title divider between a title and its first
 * child, the child divider between children.
 */
package com.githang.groundrecycleradapter;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GroupItemDecoration extends RecyclerView.ItemDecoration {
    private final GroupRecyclerAdapter<?, ?, ?> mAdapter;
    private Drawable mGroupDivider;
    private Drawable mTitleDivider;
    private Drawable mChildDivider;

    public GroupItemDecoration(GroupRecyclerAdapter<?, ?, ?> adapter) {
        mAdapter = adapter;
    }

    public void setGroupDivider(Drawable divider) {
        mGroupDivider = divider;
    }

    public void setTitleDivider(Drawable divider) {
        mTitleDivider = divider;
    }

    public void setChildDivider(Drawable divider) {
        mChildDivider = divider;
    }

    /**
     * The divider above the row at this list position, or null.
     */
    private Drawable dividerAbove(int position) {
        int[] p = mAdapter.getPosition(position);
        if (p[0] == -1) {
            return null;
        }
        if (p[1] == -1) {
            return p[0] == 0 ? null : mGroupDivider;
        }
        return p[1] == 0 ? mTitleDivider : mChildDivider;
    }

    private static int heightOf(Drawable divider) {
        return divider == null ? 0 : Math.max(divider.getIntrinsicHeight(), 0);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        outRect.set(0, heightOf(dividerAbove(position)), 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            Drawable divider = dividerAbove(position);
            int height = heightOf(divider);
            if (height == 0) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int bottom = child.getTop() - params.topMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, bottom - height, right, bottom);
            divider.draw(c);
        }
    }
}
