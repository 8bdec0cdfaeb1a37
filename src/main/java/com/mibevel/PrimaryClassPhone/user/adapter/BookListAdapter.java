/*
 * A list of purchase records, one row each, showing the course name, the price with a yuan sign,
 * and the time paid. The adapter reads the list it was given and keeps no copy.
 */
package com.mibevel.PrimaryClassPhone.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;

import app.content.BookRecord;

import java.util.List;

/**
 * 购课记录列表: one row a purchase, with the course name, price and time paid.
 */
public class BookListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<BookRecord> records;

    public BookListAdapter(Context context, List<BookRecord> records) {
        this.inflater = LayoutInflater.from(context);
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is; all three texts are set below on every call, so
            // no text from an earlier record stays.
            convertView = inflater.inflate(R.layout.user_history_item, parent, false);
        }
        // The record's first, second and third values are the name, price and time, in that order.
        BookRecord record = records.get(position);
        ((TextView) convertView.findViewById(R.id.nameText)).setText(record.firstValue);
        ((TextView) convertView.findViewById(R.id.priceText)).setText("¥" + record.secondValue);
        ((TextView) convertView.findViewById(R.id.timeText)).setText(record.thirdValue);
        return convertView;
    }
}
