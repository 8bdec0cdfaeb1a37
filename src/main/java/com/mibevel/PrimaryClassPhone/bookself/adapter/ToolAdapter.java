/*
 * Shows a list of tools, one per row, each given as a map with a drawable resource id under
 * "image" and a label under "name". Row views are cached in a holder so recycled rows skip
 * lookups.
 */
package com.mibevel.PrimaryClassPhone.bookself.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;

import java.util.List;
import java.util.Map;

public class ToolAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Map<String, Object>> items;

    public ToolAdapter(Context context, List<Map<String, Object>> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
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
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ToolViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tool_item, null);
            holder = new ToolViewHolder();
            holder.icon = convertView.findViewById(R.id.imageView);
            holder.name = convertView.findViewById(R.id.nameText);
            convertView.setTag(holder);
        } else {
            holder = (ToolViewHolder) convertView.getTag();
        }
        // Each map must hold an Integer under "image" and a String under "name". A missing "image"
        // key makes the unboxing throw, and a null map leaves a recycled row showing its previous
        // icon and name.
        Map<String, Object> item = items.get(index);
        if (item != null) {
            holder.icon.setImageResource((Integer) item.get("image"));
            holder.name.setText((String) item.get("name"));
        }
        return convertView;
    }

    static class ToolViewHolder {
        public ImageView icon;
        public TextView name;
    }
}
