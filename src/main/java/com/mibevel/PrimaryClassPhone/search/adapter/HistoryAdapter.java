/*
 * Lists earlier photo searches, one plain text row each, from a list of string maps that the
 * caller provides.
 */
package com.mibevel.PrimaryClassPhone.search.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/** The earlier searches, one row each with the time it was made. */
public class HistoryAdapter extends BaseAdapter {
    private final Context context;
    private final List<HashMap<String, String>> items;

    public HistoryAdapter(Context context, List<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A row's id is only its position, so ids do not stay with a search when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled view is passed in. The built-in layout's
            // root is a TextView, which is why the cast on the next line works.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText("搜题 " + items.get(position).get("createDate"));
        // The row reads "搜题 " followed by the map's "createDate"; a map without that key shows "搜题
        // null".
        return convertView;
    }
}
