/*
 * Binds a list of string maps to rows of the english_item_contents layout, each showing a status
 * icon, the map's "text" value and an optional page label. Rows are recycled through a
 * PageViewHolder kept in the view tag, so getView resets color, bold and icon on every bind before
 * it applies per-row state. The mode string picks between two icon schemes: mode "n" highlights
 * the row at currentIndex, and any other mode shows the play icon only on the first row.
 */
package com.mibevel.PrimaryClassPhone.book.english.adapter;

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

public class EnglishPageAdapter extends BaseAdapter {

    /**
     * Each map is read by the keys "text" and "page"; a null list makes the adapter report zero
     * rows and getItem return null.
     */
    private List<HashMap<String, String>> items;
    private LayoutInflater inflater;
    private int selectedTextColor;
    private int normalTextColor;
    private String mode;
    /**
     * Public so callers can move the highlight; a new value only shows once rows are bound again
     * through getView.
     */
    public int currentIndex;

    public EnglishPageAdapter(Activity activity, List<HashMap<String, String>> items,
                              String mode, int currentIndex) {
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
        this.selectedTextColor = ContextCompat.getColor(activity, R.color.list_text_color_selected);
        this.normalTextColor = ContextCompat.getColor(activity, R.color.list_text_color);
        this.mode = mode;
        this.currentIndex = currentIndex;
    }

    @Override
    public HashMap getItem(int position) {
        if (this.items != null) {
            return this.items.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.english_item_contents, null);

            holder = new PageViewHolder();

            holder.statusImage = (ImageView) convertView.findViewById(R.id.statusImage);
            holder.unitNameText = (TextView) convertView.findViewById(R.id.unitNameText);
            holder.pageNameText = (TextView) convertView.findViewById(R.id.pageNameText);

            convertView.setTag(holder);
        } else {
            holder = (PageViewHolder) convertView.getTag();
        }
        if (this.items != null) {
            HashMap<String, String> item = this.items.get(position);
            if (item != null) {
                String text = item.get("text");
                String page = item.get("page");

                // Color, bold and icon are reset to their normal values first because a recycled
                // row may still carry the highlight from another position.
                holder.unitNameText.setTextColor(this.normalTextColor);
                holder.unitNameText.setText(text);
                TextPaint paint = holder.unitNameText.getPaint();
                paint.setFakeBoldText(false);

                holder.statusImage.setImageResource(R.drawable.vod_video_icon_play);
                // A non-empty page value such as "12" becomes the label "第12页"; otherwise the
                // label is set to GONE so it takes no space.
                if (StringUtils.isNotEmpty(page)) {
                    holder.pageNameText.setVisibility(View.VISIBLE);
                    holder.pageNameText.setText("第" + page + "页");
                } else {
                    holder.pageNameText.setVisibility(View.GONE);
                }
                // In mode "n" every row keeps the play icon except the currentIndex row, which
                // gets the last icon, the selected color and fake bold text.
                if (this.mode.equals("n")) {
                    if (this.currentIndex == position) {
                        holder.statusImage.setImageResource(R.drawable.vod_video_icon_last);
                        holder.unitNameText.setTextColor(this.selectedTextColor);
                        paint.setFakeBoldText(true);
                    }
                } else {
                    // Outside mode "n" no row is highlighted, whatever currentIndex holds.
                    if (position == 0) {
                        //第一首可以播
                        holder.statusImage.setImageResource(R.drawable.vod_video_icon_play);
                    } else {
                        holder.statusImage.setImageResource(R.drawable.vod_video_icon_lock);
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Caches the three child views of a row so findViewById runs only when a row is first
     * inflated.
     */
    static class PageViewHolder {
        public ImageView statusImage;
        public TextView unitNameText;
        public TextView pageNameText;
    }
}
