/*
 * Feeds an AdapterView table of contents from a list of string maps. Each row shows the map's
 * "text" value, an optional "page" label and a status icon. Rows are recycled through a ViewHolder
 * stored as the view's tag. In mode "n", the row at selectedPosition is drawn bold in the selected
 * color with its own icon; in any other mode, row 0 gets the play icon and every other row gets
 * the lock icon.
 */
package com.mibevel.PrimaryClassPhone.book.yuwen.adapter;

import android.app.Activity;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mibevel.PrimaryClassPhone.R;
import com.utils.StringUtils;

import java.util.HashMap;
import java.util.List;

public class PageListAdapter extends BaseAdapter {
    private List<HashMap<String, String>> items;
    private LayoutInflater inflater;
    private int normalColor;
    private int selectedColor;
    private String mode;
    /**
     * Public so the owner can move the highlight; the change appears only when rows are bound
     * again.
     */
    public int selectedPosition;

    public PageListAdapter(Activity activity, List<HashMap<String, String>> items, String mode, int selectedPosition) {
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
        this.normalColor = ContextCompat.getColor(activity, R.color.list_text_color);
        this.selectedColor = ContextCompat.getColor(activity, R.color.list_text_color_selected);
        this.mode = mode;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public HashMap getItem(int position) {
        if (this.items != null)
            return this.items.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        if (this.items != null)
            return this.items.size();
        return 0;
    }

    /**
     * Caches the three child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView unitNameText;
        TextView pageNameText;
        public ImageView statusImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the inflater does not apply layout params from the
            // row's root element.
            convertView = this.inflater.inflate(R.layout.yuwen_item_contents, null);
            holder = new ViewHolder();
            holder.statusImage = (ImageView) convertView.findViewById(R.id.statusImage);
            holder.unitNameText = (TextView) convertView.findViewById(R.id.unitNameText);
            holder.pageNameText = (TextView) convertView.findViewById(R.id.pageNameText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (this.items != null) {
            HashMap<String, String> item = this.items.get(position);
            if (item != null) {
                String text = item.get("text");
                String page = item.get("page");
                // The color is reset on every bind because a recycled view may still carry the
                // selected color.
                holder.unitNameText.setTextColor(this.normalColor);
                holder.unitNameText.setText(text);

                // A missing or empty page value hides the label; otherwise the value is wrapped in
                // a fixed prefix and suffix.
                if (StringUtils.isNotEmpty(page)) {
                    holder.pageNameText.setVisibility(View.VISIBLE);
                    holder.pageNameText.setText("\u7b2c" + page + "\u9875");
                } else {
                    holder.pageNameText.setVisibility(View.GONE);
                }

                // mode must not be null, since equals is called on it.
                if (this.mode.equals("n")) {
                    TextPaint tp = holder.unitNameText.getPaint();
                    if (this.selectedPosition == position) {
                        holder.statusImage.setImageResource(R.drawable.vod_video_icon_last);
                        holder.unitNameText.setTextColor(this.selectedColor);
                        tp.setFakeBoldText(true);
                    } else {
                        holder.statusImage.setImageResource(R.drawable.vod_video_icon_play);
                        // Bold is set on the TextView's own paint, which stays with a recycled
                        // view, so unselected rows switch it off explicitly.
                        tp.setFakeBoldText(false);
                    }
                } else if (position == 0) {
                    holder.statusImage.setImageResource(R.drawable.vod_video_icon_play);
                } else {
                    holder.statusImage.setImageResource(R.drawable.vod_video_icon_lock);
                }
            }
        }
        return convertView;
    }
}
