/*
 * Shows each Edition as a rounded, light-grey text cell labelled with its id, and draws a thicker
 * blue border on entries whose selected flag is set. Each bind builds a fresh background drawable,
 * so a recycled cell never keeps the style of the item it showed before.
 */
package com.mibevel.PrimaryClassPhone.listen.adapter;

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

public class CategoryAdapter extends BaseAdapter{
    private List<Edition> categories;
    private LayoutInflater inflater;
    static class CategoryHolder{
        TextView nameView;
    }
    public CategoryAdapter(List<Edition>categories,Context context){
        this.categories=categories;
        this.inflater = LayoutInflater.from(context);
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
        CategoryHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fm_category_item, null);
            holder = new CategoryHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.categoryNameTextView);
            convertView.setTag(holder);

        } else {
            holder = (CategoryHolder)convertView.getTag();
        }

        // A null entry leaves the recycled cell's previous text and style unchanged.
        Edition edition = categories.get(position);
        if(edition!=null){
            holder.nameView.setText(edition.getId());
            // A new shape on each bind means cells never share one drawable, so a selected border
            // cannot leak onto another cell.
            GradientDrawable shape = new GradientDrawable();
            applyNormalStyle(holder.nameView, shape);
            // applySelectedStyle must run after applyNormalStyle. It casts the view's current
            // background to GradientDrawable, which holds only because the normal style has just
            // installed one.
            if (edition.selected){
                applySelectedStyle(holder.nameView);
            }
        }
        return convertView;
    }

    private void applyNormalStyle(TextView view, GradientDrawable shape) {
        // The normal style is a 1-pixel grey stroke, a light fill and a 10-pixel corner radius.
        // Stroke widths and radii here are in pixels, not dp.
        shape.setStroke(1, Color.parseColor("#e6e6e6"));
        shape.setColor(Color.parseColor("#f5f5f5"));
        shape.setCornerRadius(10f);
        shape.setShape(GradientDrawable.RECTANGLE);
        view.setBackground(shape);
    }

    private void applySelectedStyle(TextView view) {
        GradientDrawable shape = (GradientDrawable)view.getBackground();
        // The selected style modifies the same drawable in place, widening the stroke to 3 pixels
        // and turning it blue. The fill, corners and shape are repeated unchanged.
        shape.setStroke(3, Color.parseColor("#0099ff"));
        shape.setColor(Color.parseColor("#f5f5f5"));
        shape.setCornerRadius(10f);
        shape.setShape(GradientDrawable.RECTANGLE);
        view.setBackground(shape);
    }
}
