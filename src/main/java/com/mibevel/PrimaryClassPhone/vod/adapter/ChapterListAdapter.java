/*
 * Feeds an expandable list with chapters as groups and each chapter's videos as children, reading
 * the list passed to the constructor directly rather than a copy. Group rows show the chapter
 * name. Child rows show the video name plus a status line and icon, chosen by the list mode. Rows
 * are recycled through view holders stored as view tags, so each child row is fully reset before
 * its mode-specific state is applied.
 */
package com.mibevel.PrimaryClassPhone.vod.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mibevel.PrimaryClassPhone.R;

import database.Chapter;
import database.Video;

import java.util.List;

public class ChapterListAdapter extends BaseExpandableListAdapter {

    private List<Chapter> chapters;
    private LayoutInflater inflater;
    private int grayColor;
    private int selectedColor;
    private int normalColor;

    /**
     * Compared with "n" in getChildView, so it must not be null. "n" shows study progress; any
     * other value shows the first two videos of the first chapter as playable and locks the rest.
     */
    private String mode;

    /**
     * Colors are resolved once here, so binding rows does no resource lookups.
     */
    public ChapterListAdapter(Context context, List<Chapter> chapters, String listMode) {

        this.chapters = chapters;
        this.mode = listMode;
        this.inflater = LayoutInflater.from(context);

        this.grayColor = ContextCompat.getColor(context, R.color.darkGray);
        this.selectedColor = ContextCompat.getColor(context, R.color.list_text_color_selected);
        this.normalColor = ContextCompat.getColor(context, R.color.list_text_color);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // A null chapter or a null video list yields null. Positions outside the lists throw from
        // List.get.
        Chapter chapter = chapters.get(groupPosition);

        if(chapter != null) {

            List<Video> videos = chapter.getVideos();
            if(videos != null) {

                return videos.get(childPosition);
            }

        }

        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // Ids are plain positions that shift when the lists change, which matches hasStableIds
        // returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        VideoViewHolder holder = null;
        // A new row inflates the layout and caches its three views in a holder tag. A recycled row
        // reuses that holder, so it still shows whatever the last bound row set.
        if(convertView == null) {

            convertView = inflater.inflate(R.layout.vod_chapter_video_item, null);
            holder = new VideoViewHolder();

            holder.statusImage = (ImageView) convertView.findViewById(R.id.statusImage);
            holder.nameText = (TextView) convertView.findViewById(R.id.videoNameText);
            holder.statusText = (TextView) convertView.findViewById(R.id.videoDownloadStatusText); //videoDownloadStatusText

            convertView.setTag(holder);
        }
        else {
            holder = (VideoViewHolder) convertView.getTag();
        }

        Chapter chapter = chapters.get(groupPosition);

        if(chapter != null) {

            List<Video> videos = chapter.getVideos();
            if(videos != null) {

                Video video = videos.get(childPosition);
                if(video != null) {

                    // Every field is reset to the default playable look first; without this, a
                    // recycled row could keep another video's percentage, lock icon or hidden
                    // status text.
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText("");
                    holder.nameText.setText(video.getVideoName());
                    holder.statusText.setTextColor(grayColor);
                    holder.nameText.setTextColor(normalColor);
                    holder.statusImage.setImageResource(R.drawable.vod_video_icon_play);

                    if(mode.equals("n")) {

                        // Videos not marked as downloading keep the blank status and the play
                        // icon.
                        if(video.isDownloading()) {

                            // Watched share of the video as a percent. For example, position 450
                            // of duration 1000 gives 45.0 and shows "45%", while 995 of 1000 gives
                            // 99.5 and shows the finished label.
                            float progress = ((float) video.getPosition() / video.getDuration()) * 100f;

                            holder.statusText.setTextColor(selectedColor);
                            holder.statusImage.setImageResource(R.drawable.vod_video_icon_last);
                            holder.statusText.setTextColor(selectedColor);
                            if(progress >= 99f) {

                                holder.statusText.setText("已学完");
                            }
                            else {

                                // The cast truncates, so 45.9 shows as "45%".
                                holder.statusText.setText(((int) progress) + "%");
                            }
                        }
                    } else {

                        // Only group 0 with children 0 and 1 matches; every other row is locked.
                        if(groupPosition < 1 && childPosition < 2) {

                            holder.statusImage.setImageResource(R.drawable.vod_video_icon_play);

                            holder.statusText.setText("点击播放");
                        } else {

                            // GONE rather than blank text, so locked rows leave no room for the
                            // status line; the reset above makes it visible again when the row is
                            // reused.
                            holder.statusText.setVisibility(View.GONE);
                            holder.statusImage.setImageResource(R.drawable.vod_video_icon_lock);
                        }
                    }
                }
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        Chapter chapter = chapters.get(groupPosition);

        if(chapter != null) {

            List<Video> videos = chapter.getVideos();
            if(videos != null) {

                return videos.size();
            }
        }

        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {

        return chapters.get(groupPosition);
    }

    @Override
    public int getGroupCount() {

        return chapters.size();
    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        ChapterViewHolder holder = null;
        if(convertView == null) {

            convertView = inflater.inflate(R.layout.vod_chapter_item, null);
            holder = new ChapterViewHolder();

            holder.nameText = (TextView) convertView.findViewById(R.id.chapterNameText);
            convertView.setTag(holder);
        }
        else {

            holder = (ChapterViewHolder) convertView.getTag();
        }

        // If the chapter is null, a recycled row keeps its previous name.
        Chapter chapter = chapters.get(groupPosition);
        if(chapter != null) {

            holder.nameText.setText(chapter.getChapterName());
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

    static class ChapterViewHolder {

        TextView nameText;
    }

    static class VideoViewHolder {

        public ImageView statusImage;
        TextView nameText;
        TextView statusText;
    }
}
