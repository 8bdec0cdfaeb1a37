/*
 * Shows composition entries as list rows: each row gets its title, a word count, a level icon and
 * a "grade  |  type" tag line. The row layout is inflated once and reused through a view holder
 * cached in the view's tag. The two names on the tag line come from the activity passed to the
 * constructor, so that activity must already be able to resolve grade and type ids when rows are
 * drawn.
 */
package com.mibevel.PrimaryClassPhone.tool.selnonex.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.utils.StringUtils;

import java.util.List;

import app.model2.SelnoNexItem;

/**
 * 作文List
 *
 */
public class SelnonexListAdapter extends BaseAdapter {

    /**
     * Rows show title, word count and grade/type tags. Grade and type names are looked up through
     * the owning SelnonexListActivity.
     */
    private List<SelnoNexItem> items;

    private LayoutInflater inflater;

    private SelnonexListActivity activity;
    private String typeId;

    public SelnonexListAdapter(SelnonexListActivity activity,
                             List<SelnoNexItem> items, String typeId) {
        this.items = items;
        this.activity = activity;
        this.typeId = typeId;
        // The inflater is built from the activity, so rows are inflated with that activity's
        // theme.
        this.inflater = LayoutInflater.from(this.activity);
    }


    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply list positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        // Only a fresh row is inflated and has its child views looked up; a recycled row gets its
        // holder back from the tag set below.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.tool_selnonex_item_list,
                    null);
            holder = new ItemViewHolder();
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.nameText);
            holder.wordText = (TextView) convertView
                    .findViewById(R.id.wordText);
            holder.tagText = (TextView) convertView
                    .findViewById(R.id.tagText);
            holder.levelImage = (ImageView) convertView
                    .findViewById(R.id.imageView);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        SelnoNexItem item = this.items.get(position);
        if (item != null) {
            // Every row is reset to the level-4 icon first, so a recycled row never keeps the icon
            // from its earlier binding; only typeId "3" switches it to level 3.
            holder.levelImage.setImageResource(R.drawable.selnonex_level4);
            if (StringUtils.isNotEmpty(typeId)) {
                if (typeId.equals("3")) {
                    holder.levelImage.setImageResource(R.drawable.selnonex_level3);
                }
            }
            holder.nameText.setText(item.getTitle());
            // The shown count is wordLevel halved with integer division, then times 100: "5" gives
            // 2, then 200, shown as "200字". A wordLevel that is not an integer makes parseInt
            // throw NumberFormatException.
            int number = Integer.parseInt(item.getWordLevel());
            number = number / 2;
            number = number * 100;
            holder.wordText.setText(("" + (number)) + "字");

            // Grade and type ids are turned into display names by the activity, then joined with a
            // spaced bar.
            String classname = this.activity.getGradeName(item.getGradeId());
            String typename = this.activity.getTypeName(item.getTypeId());
            holder.tagText.setText(classname + "  |  " + typename);
        }

        return convertView;
    }


    /**
     * Holds the four child views of one row, so a reused row needs no further findViewById calls.
     */
    static class ItemViewHolder {
        public TextView nameText;
        public TextView wordText;
        public TextView tagText;
        public ImageView levelImage;
    }


}
