/*
 * Stand-in for the group-recycler-adapter library (com.githang), which no registry serves: only
 * the members this app calls. Lays out groups as one list: each group's title row followed by
 * its child rows.
 */
package com.githang.groundrecycleradapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class GroupRecyclerAdapter<G, GVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_GROUP = 1;
    private static final int TYPE_CHILD = 2;

    private List<G> mGroups;
    private OnGroupClickListener mOnGroupClickListener;
    private OnChildClickListener mOnChildClickListener;

    public GroupRecyclerAdapter(List<G> groups) {
        mGroups = groups;
    }

    /**
     * Shows the given groups instead of the current ones.
     */
    public void update(List<G> groups) {
        mGroups = groups;
        notifyDataSetChanged();
    }

    public G getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        mOnGroupClickListener = listener;
    }

    public void setOnChildClickListener(OnChildClickListener listener) {
        mOnChildClickListener = listener;
    }

    protected abstract int getChildCount(G group);

    protected abstract GVH onCreateGroupViewHolder(ViewGroup parent);

    protected abstract CVH onCreateChildViewHolder(ViewGroup parent);

    protected abstract void onBindGroupViewHolder(GVH holder, int groupPosition);

    protected abstract void onBindChildViewHolder(CVH holder, int groupPosition, int childPosition);

    /**
     * {group, child} of a list position; child is -1 for a group's title row. With groups of 2
     * and 3 children, position 0 is {0, -1}, 2 is {0, 1} and 3 is {1, -1}.
     */
    int[] getPosition(int position) {
        int start = 0;
        for (int group = 0; group < mGroups.size(); group++) {
            int count = getChildCount(mGroups.get(group));
            if (position == start) {
                return new int[]{group, -1};
            }
            if (position <= start + count) {
                return new int[]{group, position - start - 1};
            }
            start += count + 1;
        }
        return new int[]{-1, -1};
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (G group : mGroups) {
            count += 1 + getChildCount(group);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return getPosition(position)[1] == -1 ? TYPE_GROUP : TYPE_CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder = viewType == TYPE_GROUP
                ? onCreateGroupViewHolder(parent) : onCreateChildViewHolder(parent);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                int[] p = getPosition(position);
                if (p[1] == -1) {
                    if (mOnGroupClickListener != null) {
                        mOnGroupClickListener.onGroupItemClick(v, p[0]);
                    }
                } else if (mOnChildClickListener != null) {
                    mOnChildClickListener.onChildClick(v, p[0], p[1]);
                }
            }
        });
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] p = getPosition(position);
        if (p[1] == -1) {
            onBindGroupViewHolder((GVH) holder, p[0]);
        } else {
            onBindChildViewHolder((CVH) holder, p[0], p[1]);
        }
    }
}
