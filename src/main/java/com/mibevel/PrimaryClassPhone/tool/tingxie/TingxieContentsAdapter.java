/*
 * Binds catalog entries to list rows, showing each entry's title, its page inside a 第…页 label and
 * a fixed play icon. Rows are reused through a ViewHolder stored as the view tag, so the
 * findViewById lookups run only when a row is first inflated.
 */
package com.mibevel.PrimaryClassPhone.tool.tingxie;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mibevel.PrimaryClassPhone.R;

import java.util.List;

public class TingxieContentsAdapter extends BaseAdapter {

    /**
     * Held by reference, so clearing the list elsewhere also empties what this adapter shows.
     */
    private List<ContentsItem> items;
    private LayoutInflater inflater;

    /**
     * Resolved once in the constructor and applied to every bound row.
     */
    private int textColor;

    /**
     * 构造函数
     */
    public TingxieContentsAdapter(Activity activity, List<ContentsItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
        textColor = ContextCompat.getColor(activity, R.color.list_text_color);
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list instead of failing.
        if (items != null) {

            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public ContentsItem getItem(int position) {
        if (items != null) {

            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        //如果缓存convertView为空，则需要创建View
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tingxie_yuwen_item_contents, null);

            viewHolder = new ViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.unitNameText);
            viewHolder.pageText = (TextView) convertView
                    .findViewById(R.id.unitPageText);
            viewHolder.statusImage = (ImageView) convertView
                    .findViewById(R.id.statusImage);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Unlike getCount, this reads items with no null check, so it depends on getCount having
        // reported a positive size.
        ContentsItem item = items.get(position);
        if (item != null) {
            // Colour and icon are set on every bind because a recycled row may come from any
            // earlier position.
            viewHolder.nameText.setTextColor(textColor);

            viewHolder.statusImage.setImageResource(R.drawable.vod_video_icon_play);

            viewHolder.nameText.setText(item.title);
            viewHolder.pageText.setText("第" + item.page + "页");

        }

        return convertView;
    }

    static class ViewHolder {
        public ImageView statusImage;
        public TextView nameText;
        public TextView pageText;
    }

}
