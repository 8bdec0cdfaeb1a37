/*
 * Lists the chapters of a ChapterList as rows, each with a title line and a subtitle line. The row
 * at highlightIndex gets black, larger text, and its subtitle is also drawn bold. A null list or a
 * null chapter list gives zero rows, and getItem then returns null.
 */
package com.mibevel.PrimaryClassPhone.listen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import chapter.Chapter;
import chapter.ChapterList;
import com.mibevel.PrimaryClassPhone.R;
import com.utils.StringUtils;

public class PlayerAdapter extends BaseAdapter {

    private int normalColor;
    private int highlightColor;

    private LayoutInflater inflater;
    private ChapterList data;
    /**
     * Read while each row is bound, so a new value appears on rows only as they are next bound.
     * The field defaults to 0, so the first row is highlighted until a caller sets it.
     */
    public int highlightIndex;
    private static class PlayerHolder {
        private TextView englishView;
        private TextView chineseView;
    }

    public PlayerAdapter(Context context, ChapterList chapters) {
        this.data = chapters;
        this.inflater = LayoutInflater.from(context);
        this.highlightColor = ContextCompat.getColor(context, R.color.black);
        this.normalColor = ContextCompat.getColor(context, R.color.list_text_color);
    }

    @Override
    public Chapter getItem(int position) {

        if (data != null && data.getChapters() != null) {
            return (Chapter) data.getChapters().get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        if (data != null && data.getChapters() != null) {
            return data.getChapters().size();
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlayerHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listen_player_item, null);
            holder = new PlayerHolder();
            holder.englishView = (TextView) convertView.findViewById(R.id.englishText);
            holder.chineseView = (TextView) convertView.findViewById(R.id.chineseText);
            convertView.setTag(holder);
        } else {
            holder = (PlayerHolder) convertView.getTag();
        }

        // A position beyond the current chapter count leaves the recycled row's content unchanged.
        if ((data.getChapters() != null && data.getChapters().size() > 0) && position < data.getChapters().size()) {
            Chapter subData = (Chapter) data.getChapters().get(position);
            if (subData != null) {
                if (StringUtils.isNotEmpty(subData.getTitle())) {
                    holder.englishView.setText(subData.getTitle());
                    // Both branches set colour and size because recycled rows may still carry an
                    // earlier highlight. For example, with highlightIndex 3, row 3 is drawn at 18
                    // and every other row at 15; setTextSize with one argument uses sp.
                    if (position == highlightIndex) {
                        holder.englishView.setTextColor(highlightColor);
                        holder.englishView.setTextSize(18);
                    } else {
                        holder.englishView.setTextColor(normalColor);
                        holder.englishView.setTextSize(15);
                    }
                } else {
                    // An empty title only clears the text. The colour and size the row already had
                    // are left as they were.
                    holder.englishView.setText("");
                }

                if (StringUtils.isNotEmpty(subData.getSubtitle())) {
                    holder.chineseView.setText(subData.getSubtitle());
                    if (position == highlightIndex) {
                        holder.chineseView.setTextColor(highlightColor);
                        holder.chineseView.setTextSize(18);
                        // Bold is faked on the paint and turned off again in the other branch, so
                        // a reused subtitle view does not stay bold. The title line never changes
                        // its bold setting.
                        holder.chineseView.getPaint().setFakeBoldText(true);
                    } else {
                        holder.chineseView.setTextColor(normalColor);
                        holder.chineseView.setTextSize(15);
                        holder.chineseView.getPaint().setFakeBoldText(false);
                    }
                } else {
                    holder.chineseView.setText("");
                }
            }
        }

        return convertView;
    }
}
