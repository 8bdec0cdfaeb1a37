/*
 * Shows a list of Edition entries as names on a light grey rounded box, drawing a thicker blue
 * stroke on each entry whose selected flag is set or whose id equals selectedId. Every bind builds
 * a fresh background first and then adds the highlight to it, so a recycled row never keeps
 * another entry's highlight.
 */
package com.mibevel.PrimaryClassPhone.goods.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.db2.Edition;
import com.mibevel.PrimaryClassPhone.R;

import java.util.List;

/**
 * Adapter for rendering category selection list
 * Displays available categories with visual selection state
 */
public class CategoryAdapter extends BaseAdapter {

    /**
     * Used by position in every call and kept as the caller's own list, so caller changes show
     * after notifyDataSetChanged.
     */
    private List<Edition> categories;
    private LayoutInflater inflater;
    /** Id of the item shown as chosen, besides those flagged selected. */
    public String selectedId;

    static class CategoryViewHolder {
        TextView nameLabel;
    }

    public CategoryAdapter(List<Edition> categories, Context context) {
        this.categories = categories;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Same as the other constructor, with the arguments in the opposite order.
     */
    public CategoryAdapter(Context context, List<Edition> categories) {
        this(categories, context);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.goods_item_category, null);
            holder = new CategoryViewHolder();
            holder.nameLabel = (TextView) convertView.findViewById(R.id.categoryNameTextView);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }

        Edition item = categories.get(position);

        if (item != null) {
            holder.nameLabel.setText(item.getName());

            // 设置背景样式
            GradientDrawable normalBg = new GradientDrawable();
            // A new drawable on each bind is needed because applySelectedStyle changes the view's
            // current background in place; reusing one would carry the blue stroke over to
            // unselected rows.
            applyNormalStyle(holder.nameLabel, normalBg);

            // The two tests are ORed, so several rows can show as chosen at once; a null
            // selectedId never matches because equals(null) is false.
            if (item.selected || item.getId().equals(selectedId)) {
                applySelectedStyle(holder.nameLabel);
            }
        }

        return convertView;
    }

    /**
     * 应用普通状态样式
     * @param textView 文本视图
     * @param bgDrawable 背景图形
     */
    private void applyNormalStyle(TextView textView, GradientDrawable bgDrawable) {
        // Stroke width and corner radius are in pixels, not dp, so they look thinner on denser
        // screens.
        bgDrawable.setStroke(1, Color.parseColor("#e6e6e6"));
        bgDrawable.setColor(Color.parseColor("#f5f5f5"));
        bgDrawable.setCornerRadius(10);
        bgDrawable.setShape(GradientDrawable.RECTANGLE);
        textView.setBackground(bgDrawable);
    }

    /**
     * 应用选中状态样式
     * @param textView 文本视图
     */
    private void applySelectedStyle(TextView textView) {
        // Relies on applyNormalStyle having just set a GradientDrawable as the background; called
        // before it, the cast would meet the layout's own background instead.
        GradientDrawable selectedBg = (GradientDrawable) textView.getBackground();
        selectedBg.setStroke(3, Color.parseColor("#0099ff"));
        selectedBg.setColor(Color.parseColor("#f5f5f5"));
        selectedBg.setCornerRadius(10);
        selectedBg.setShape(GradientDrawable.RECTANGLE);
        textView.setBackground(selectedBg);
    }
}
