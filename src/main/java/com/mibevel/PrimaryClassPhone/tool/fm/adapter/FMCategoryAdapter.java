/*
 * Shows each Edition as a text label on a rounded rectangle background. Selected entries get a
 * thicker blue border. A new background is built on every bind, so a reused row never keeps the
 * border of an earlier selected row.
 */
package com.mibevel.PrimaryClassPhone.tool.fm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;

import java.util.List;

import app.db2.Edition;

public class FMCategoryAdapter extends BaseAdapter {

    private List<Edition> categories;
    private LayoutInflater inflater;

    public FMCategoryAdapter(List<Edition> categories, Context context) {
        this.categories = categories;
        inflater = LayoutInflater.from(context);
    }


    /**
     * Draws the normal look: a thin grey border and a light fill with rounded corners.
     */
    private void applyNormalStyle(TextView textView, GradientDrawable drawable) {
        drawable.setStroke(1, Color.parseColor("#e6e6e6"));
        drawable.setColor(Color.parseColor("#f5f5f5"));
        drawable.setCornerRadius(10);
        drawable.setShape(GradientDrawable.RECTANGLE);
        textView.setBackground(drawable);
    }

    /**
     * Changes the background already set on the view and casts it to GradientDrawable, so
     * applyNormalStyle must run first. Otherwise the cast can fail.
     */
    private void applySelectedStyle(TextView textView) {
        GradientDrawable drawable = (GradientDrawable) textView.getBackground();
        drawable.setStroke(3, Color.parseColor("#0099ff"));
        drawable.setColor(Color.parseColor("#f5f5f5"));
        drawable.setCornerRadius(10);
        drawable.setShape(GradientDrawable.RECTANGLE);
        textView.setBackground(drawable);
    }

    /**
     * The list must not be null, because its size is read directly.
     */
    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        CategoryViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.fm_category_item, null);
            viewHolder = new CategoryViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.categoryNameTextView);
            view.setTag(viewHolder);
        } else {
            viewHolder = (CategoryViewHolder) view.getTag();
        }

        Edition category = categories.get(i);

        if (category != null) {
            viewHolder.nameView.setText(category.getName());
            // A new drawable for each bind keeps the look of one row from leaking into another
            // through the shared background object.
            GradientDrawable drawable = new GradientDrawable();
            applyNormalStyle(viewHolder.nameView, drawable);
            if (category.selected) {
                applySelectedStyle(viewHolder.nameView);
            }
        }

        return view;
    }

    static class CategoryViewHolder {
        /* 类别名称显示 */
        TextView nameView;
    }
}
