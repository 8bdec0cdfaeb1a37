/*
 * Draws a ranking through two DubRankAdapters. One holds only the first record and draws row 0;
 * the other holds the rest and draws each later row at its position minus one.
 */
package com.mibevel.PrimaryClassPhone.dub.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import rank.DubRank;

import java.util.ArrayList;
import java.util.List;

/**
 * The ranking with the user's own dub first: row 0 is the user's record, marked "我" instead of a
 * place; the rows after it are the server's ranking as DubRankAdapter draws it.
 */
public class SelfFirstDubRankAdapter extends BaseAdapter {

    private final List<DubRank> items;
    private final DubRankAdapter own;
    private final DubRankAdapter ranking;

    public SelfFirstDubRankAdapter(Context context, List<DubRank> items) {
        this.items = items;
        // At least one record is needed, because subList(0, 1) throws on an empty list. Both
        // adapters keep copies, so a later change to items changes getCount but not what the rows
        // show.
        own = new DubRankAdapter(context, new ArrayList<>(items.subList(0, 1)));
        ranking = new DubRankAdapter(context, new ArrayList<>(items.subList(1, items.size())));
    }

    @Override
    public DubRank getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position > 0) {
            // For example, row 3 is drawn by ranking at position 2, which holds items[3].
            return ranking.getView(position - 1, convertView, parent);
        }
        View view = own.getView(0, convertView, parent);
        // The user's row hides the prize icon and puts "我" in the rank text, whatever
        // DubRankAdapter set there.
        view.findViewById(R.id.prizeIconImage).setVisibility(View.GONE);
        TextView rankText = view.findViewById(R.id.rankTextView);
        rankText.setVisibility(View.VISIBLE);
        rankText.setText("我");
        return view;
    }
}
