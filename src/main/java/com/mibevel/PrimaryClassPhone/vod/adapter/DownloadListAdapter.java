/*
 * Feeds an expandable list with chapters as groups and their videos as children, labelling each
 * video with its download state. The status text comes from the video's download tag and, while
 * downloading, from its sequence value read as a percent. The public checkMode flag swaps the icon
 * for a checkbox that reflects each video's selected flag. Data and recycling work as in the
 * chapter list: the caller's list is read directly, and recycled rows are reset before being
 * relabelled.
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

public class DownloadListAdapter extends BaseExpandableListAdapter {

    /**
     * Read on every call and never copied, so the caller owns the list and must notify the adapter
     * after changing it.
     */
    private List<Chapter> chapters;
    private LayoutInflater inflater;
    private int grayColor;
    private int selectedColor;
    private int normalColor;

    public DownloadListAdapter(Context context, List<Chapter> chapters) {

        this.chapters = chapters;
        this.inflater = LayoutInflater.from(context);

        this.grayColor = ContextCompat.getColor(context, R.color.darkGray);
        this.selectedColor = ContextCompat.getColor(context, R.color.list_text_color_selected);
        this.normalColor = ContextCompat.getColor(context, R.color.list_text_color);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // A null chapter or video list gives null; out-of-range positions throw from List.get.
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

        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        VideoViewHolder holder = null;
        // Recycled rows reuse the holder found in the view tag; only new rows inflate and look up
        // their views.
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

                    // Visibility, colors and icon are reset first, because the check-mode branch
                    // below may have hidden the status or swapped the icon on this recycled row.
                    // Every tag branch below also sets the text, including the empty fallback, so
                    // no stale label survives.
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.nameText.setText(video.getVideoName());
                    holder.statusText.setTextColor(grayColor);
                    holder.nameText.setTextColor(normalColor);
                    holder.statusImage.setImageResource(R.drawable.vod_video_icon_play);
                    holder.statusImage.setImageResource(R.drawable.vod_video_icon_play);

                    // Tag values map to labels: 1 downloaded, 4 paused, 2 downloading, 3 waiting,
                    // 0 not yet downloaded. Any other value clears the text. Tag 4 is also the
                    // value the download service writes when it pauses queued videos.
                    if (video.getDownloadTag() == 1) {

                        // 已下载
                        holder.statusText.setText("已下载");
                    }
                    else
                    if (video.getDownloadTag() == 4) {

                        holder.statusText.setText("暂停");
                    }
                    else
                    if (video.getDownloadTag() == 2) {

                        holder.statusText.setTextColor(selectedColor);
                        // The sequence is shown as the percent only within 0 to 100. For example,
                        // 37 shows "37%", while -1 or 150 fall back to "0%".
                        if(video.getSequence() >= 0 && video.getSequence() <= 100) {

                            holder.statusText.setText((video.getSequence() + "%"));
                        }
                        else {

                            holder.statusText.setText("0%");
                        }
                    }
                    else
                    if (video.getDownloadTag() == 3) {

                        holder.statusText.setText("等待中");
                    }
                    else
                    if(video.getDownloadTag() == 0) {

                        holder.statusText.setText("点击下载");
                    }
                    else {
                        holder.statusText.setText("");
                    }



                    // In check mode the icon shows selection instead of play, and
                    // not-yet-downloaded rows also drop their download prompt.
                    if(checkMode) {

                        if(video.isSelected()) {

                            holder.statusImage.setImageResource(R.drawable.vod_download_checked);
                        } else {

                            holder.statusImage.setImageResource(R.drawable.vod_download_unchecked);
                        }

                        if(video.getDownloadTag() == 0) {

                            // The reset at the top makes the status visible again once check mode
                            // is turned off.
                            holder.statusText.setVisibility(View.GONE);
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

        // A null chapter leaves the previous name on a recycled row.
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

    /**
     * Read only in getChildView, so toggling it changes rows only when they are next bound, for
     * example after notifyDataSetChanged.
     */
    public boolean checkMode;
}
