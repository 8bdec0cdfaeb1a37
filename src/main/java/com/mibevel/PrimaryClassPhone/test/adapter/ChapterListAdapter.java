/*
 * Feeds an ExpandableListView with a two-level list: each group is a Book from the list given to
 * the constructor, and each child is one ChapterRecord from that book's getChapters(). Group rows
 * show the book's getCoverUrl() text. Child rows show the section name, an icon chosen by
 * isCompleted() and a done or not-done label chosen by getPercent(). Both row kinds recycle views
 * through small holder classes kept in the view tag. The child lookups tolerate a null book or a
 * null chapter list by returning null or zero, or by leaving the row unbound.
 */
package com.mibevel.PrimaryClassPhone.test.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mibevel.PrimaryClassPhone.R;

import app.study.Book;
import app.study.ChapterRecord;

import java.util.List;

/**
 * 书籍列表的适配器
 */
public class ChapterListAdapter extends BaseExpandableListAdapter{
    private LayoutInflater inflater;
    /**
     * Held by reference, so changes to the caller's list appear after notifyDataSetChanged; it is
     * indexed directly by group position, so a position past its end throws.
     */
    private List<Book> chapters;

    /**
     * Text colours for the percent label, resolved once in the constructor: selectedColor marks
     * sections with progress and normalColor the rest.
     */
    private int selectedColor;
    private int normalColor;

    /**
     * Cached in a group row's tag so a recycled row skips findViewById.
     */
    static class ChapterHolder{
        TextView title;
    }

    /**
     * Cached in a section row's tag, filled once when that row is first inflated.
     */
    static class SectionHolder {
        TextView sectionName;
        TextView sectionPercent;
        public ImageView statusImage;
    }

    public ChapterListAdapter(Context context, List<Book> books) {
        super();
        chapters = books;
        inflater = LayoutInflater.from(context);
        selectedColor = ContextCompat.getColor(context, R.color.list_text_color_selected);
        normalColor = ContextCompat.getColor(context, R.color.darkGray);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null instead of throwing when the book or its chapter list is null; a
        // childPosition past the list end still throws.
        Book cr = this.chapters.get(groupPosition);
        if (cr != null) {
            List<ChapterRecord> crs = cr.getChapters();
            if (crs != null) {
                return crs.get(childPosition);
            }
        }

        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, unique only within one group, which is why hasStableIds() returns
        // false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        SectionHolder sh;
        // A fresh row is inflated and its holder stored in the tag; a recycled row reuses the
        // holder stored here when it was first built.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.exam_chapter_section_item, null);
            sh = new SectionHolder();
            sh.statusImage = convertView.findViewById(R.id.statusImage);
            sh.sectionName = convertView.findViewById(R.id.sectionNameText);
            sh.sectionPercent = convertView.findViewById(R.id.sectionPercentText);
            convertView.setTag(sh);
        } else {
            sh = (SectionHolder)convertView.getTag();
        }

        // If the book, its list or the section is null, a recycled row keeps its previous text and
        // icons.
        Book b = this.chapters.get(groupPosition);
        if (b != null) {
            List<ChapterRecord> crs = b.getChapters();
            if (crs != null) {
                ChapterRecord section = crs.get(childPosition);
                if (section != null) {
                    sh.sectionName.setText(section.getSectionName());
                    if (section.isCompleted()) {
                        sh.statusImage.setImageResource(R.drawable.exam_icon_last);
                    } else {
                        sh.statusImage.setImageResource(R.drawable.exam_icon_undo);
                    }
                    // Any positive percent counts as done: 1 shows 已做 in selectedColor, while 0 or
                    // a negative value shows 未做 in normalColor.
                    if (section.getPercent() > 0) {
                        sh.sectionPercent.setText("已做");
                        sh.sectionPercent.setTextColor(selectedColor);
                    } else {
                        sh.sectionPercent.setText("未做");
                        sh.sectionPercent.setTextColor(normalColor);
                    }
                }
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Zero when the book or its chapter list is null, so such a group expands to no rows.
        Book cr = this.chapters.get(groupPosition);
        if (cr != null) {
            List<ChapterRecord> crs = cr.getChapters();
            if (crs != null) {
                return crs.size();
            }
        }

        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.chapters.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.chapters.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        ChapterHolder ch;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.exam_chapter_item, null);
            ch = new ChapterHolder();
            ch.title = convertView.findViewById(R.id.chapterNameText);
            convertView.setTag(ch);
        } else {
            ch = (ChapterHolder)convertView.getTag();
        }

        // The group title is filled from getCoverUrl(); a null book leaves the recycled row's old
        // title in place.
        Book chapterRecord = this.chapters.get(groupPosition);
        if (chapterRecord != null) {
            ch.title.setText(chapterRecord.getCoverUrl());
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every section row accepts selection.
        return true;
    }
}
