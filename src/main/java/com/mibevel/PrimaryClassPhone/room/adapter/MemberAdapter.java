/*
 * Turns the group-member list it is given into rows, one per member in the list's order. The list
 * is held by reference, so later changes to it show once the list view is told to redraw.
 */
package com.mibevel.PrimaryClassPhone.room.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.yuntongxun.ecsdk.im.ECGroupMember;

import java.util.List;

/**
 * The class's members, in the list's order: name, account, and "在线" for those whose remark is
 * "online" (on the mic).
 */
public class MemberAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<ECGroupMember> members;

    public MemberAdapter(Context context, List<ECGroupMember> members) {
        inflater = LayoutInflater.from(context);
        this.members = members;
    }

    @Override
    public int getCount() {
        // A null list shows as empty. getItem and getView are asked only for positions below this
        // count.
        return members == null ? 0 : members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.room_member_item, parent, false);
        }
        // The row shows name and account joined by a space. Only a remark of exactly "online"
        // shows 在线; any other or null remark leaves the status blank, which also clears a reused
        // row.
        ECGroupMember member = members.get(position);
        ((TextView) convertView.findViewById(R.id.nameText)).setText(member.getDisplayName() + " " + member.getVoipAccount());
        ((TextView) convertView.findViewById(R.id.statusText)).setText("online".equals(member.getRemark()) ? "在线" : "");
        return convertView;
    }
}
