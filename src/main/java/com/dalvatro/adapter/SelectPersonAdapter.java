/*
 * BaseAdapter over the caller's member list, which it holds by reference rather than copying.
 * Changes to that list need notifyDataSetChanged. Recycled rows reuse their MemberViewHolder
 * through the view tag. Each row decides its group header from its own position alone, by
 * comparing its groupName with the previous member's.
 */
package com.dalvatro.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvatro.MemberViewHolder;
import com.dalvatro.R;
import com.dalvatro.bean.Member;

import java.util.List;

/**
 * One row per member, in list order; a group's name is shown above the first member of that
 * group.
 */
public class SelectPersonAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final List<Member> mMembers;

    public SelectPersonAdapter(Context context, List<Member> members) {
        mInflater = LayoutInflater.from(context);
        mMembers = members;
    }

    @Override
    public int getCount() {
        return mMembers.size();
    }

    @Override
    public Object getItem(int position) {
        return mMembers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids follow list order and change when items are inserted
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.person_item, parent, false);
            holder = new MemberViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }
        Member member = mMembers.get(position);
        holder.update(member);

        TextView groupName = convertView.findViewById(R.id.group_name);
        // Only adjacent rows are compared, so each group's members must be next to each other, or
        // the header appears again. Example with groups [A, A, B]: position 0 shows A, position 1
        // hides its header, position 2 shows B. TextUtils.equals treats two null names as equal.
        boolean firstOfGroup = position == 0
                || !TextUtils.equals(mMembers.get(position - 1).groupName, member.groupName);
        if (firstOfGroup) {
            groupName.setText(member.groupName);
            groupName.setVisibility(View.VISIBLE);
        } else {
            // A recycled row may still have its header visible, so GONE has to be set explicitly.
            groupName.setVisibility(View.GONE);
        }
        return convertView;
    }
}
