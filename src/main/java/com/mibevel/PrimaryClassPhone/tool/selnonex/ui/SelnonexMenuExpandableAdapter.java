/*
 * Backs a two-level menu where each group is a list of JSON objects and each child is one object
 * in that list. A group header shows the "class" of its first object. A child row shows "subclass
 * - title", or just the title, with "summary" below. Rows are recycled through view holders cached
 * in each view's tag, one holder type per level.
 */
package com.mibevel.PrimaryClassPhone.tool.selnonex.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * menu 列表
 *
 */

public class SelnonexMenuExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Each element is an ArrayList of JSONObject, one list per group; the adapter reads this list
     * and does not copy it.
     */
    private List groups;
    private LayoutInflater inflater;

    public SelnonexMenuExpandableAdapter(Context context, List groups) {
        this.groups = groups;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public List<JSONObject> getChild(int groupPosition, int childPosition) {
        return (ArrayList) this.groups.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(
                    R.layout.tool_selnonex_menu_2_item, null);
            holder = new ChildViewHolder();
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.nameText);
            holder.detailText = (TextView) convertView
                    .findViewById(R.id.detailText);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Child rows read the group's list directly by position, so the list must stay in step
        // with what getChildrenCount reported.
        List subArray = (ArrayList) this.groups.get(groupPosition);
        if (subArray != null) {
            JSONObject item = (JSONObject) subArray
                    .get(childPosition);
            try {
                String subclass = item.getString("subclass");
                // The subclass is only shown if it has more than one character: subclass "记叙文"
                // with title "开头" gives "记叙文 - 开头", while a one-character or empty subclass shows
                // only the title.
                if (StringUtils.isNotEmpty(subclass)
                        && subclass.length() > 1) {
                    subclass = subclass + " - "
                            + item.getString("title");
                    holder.nameText.setText(subclass);
                } else {
                    holder.nameText.setText(item
                            .getString("title"));
                }
                holder.detailText.setText(item
                        .getString("summary"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The cast means every group element has to be an ArrayList.
        return ((ArrayList) this.groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(
                    R.layout.tool_selnonex_menu_1_item, null);
            holder = new GroupViewHolder();
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.nameText);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // the group title comes from the first child's "class"
        List subArray = (ArrayList) this.groups.get(groupPosition);
        if (subArray != null) {
            // Calling get(0) needs every group to have at least one object; the grouping that
            // builds these lists never adds an empty one.
            JSONObject item = (JSONObject) subArray.get(0);
            try {
                holder.nameText.setText(item.getString("class"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Returns false because ids are plain positions and carry no item identity.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static class ChildViewHolder {
        public TextView detailText;
        public TextView nameText;
    }

    static class GroupViewHolder {
        public TextView nameText;
    }

}
