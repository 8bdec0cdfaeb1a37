/*
 * Feeds an expandable list in which each group is a Chapter and its children are that chapter's
 * Video entries. Group rows show the chapter name. Child rows show the video name, an icon and a
 * status text chosen from the video's download tag. The public editMode flag is only read while a
 * child is drawn, so the list must be refreshed after it changes. In edit mode the icon becomes a
 * checked or unchecked box taken from Video.isSelected, and the "tap to download" text is hidden.
 * The chapters list itself must be non-null, because every method calls it directly; a null
 * chapter or a null video list counts as zero children.
 */
package com.mibevel.PrimaryClassPhone.dub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import app.dubbing.Chapter;
import com.mibevel.PrimaryClassPhone.R;
import database.Video;

import java.util.List;

/**
 * dubbing目录
 *
 */
public class DubChapterAdapter extends BaseExpandableListAdapter {
    /**
     * Held by reference and never copied, so the owner's edits appear on the next refresh.
     */
    private List<Chapter> chapters;
    private LayoutInflater inflater;
    private int grayTextColor;
    private int selectedTextColor;
    private int normalTextColor;
    /**
     * Public and read on every child bind. It changes the status icon and status text visibility,
     * but not which rows exist.
     */
    public boolean editMode;

    public DubChapterAdapter(Context context, List<Chapter> chapters) {
        this.chapters = chapters;
        inflater = LayoutInflater.from(context);

        // Colours are resolved once here, not on every bind. Child rows switch between gray,
        // normal and selected colours.
        grayTextColor = ContextCompat.getColor(context, R.color.darkGray);
        selectedTextColor = ContextCompat.getColor(context, R.color.list_text_color_selected);
        normalTextColor = ContextCompat.getColor(context, R.color.list_text_color);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null when the chapter or its video list is null, which matches getChildrenCount
        // returning zero in that case.
        Chapter chapter = chapters.get(groupPosition);
        if (chapter != null) {
            List<Video> videos = chapter.getVideos();
            if (videos != null) {
                return videos.get(childPosition);
            }
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, and hasStableIds returns false, so the list does not match rows
        // by id across data changes.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (null == convertView) {
            // A new child row is inflated only when there is no recycled view; otherwise the
            // holder stored in its tag is reused.
            convertView = inflater.inflate(R.layout.dub_chapter_video_item, null);
            holder = new ChildViewHolder();
            // 获取视频状态图片（播放图标、选择对钩等）
            holder.statusImage = convertView.findViewById(R.id.statusImage);
            // 获取视频名称
            holder.videoNameText = convertView.findViewById(R.id.videoNameText);
            // 获取下载状态文字（如"已下载"、"已完成"）
            holder.downloadStatusText = convertView.findViewById(
                    R.id.videoDownloadStatusText
            );
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        Chapter chapter = chapters.get(groupPosition);
        if (chapter != null) {
            List<Video> videos = chapter.getVideos();
            if (videos != null) {
                Video video = videos.get(childPosition);
                if (video != null) {
                    // Each bind first resets visibility, colours and the play icon. A recycled row
                    // may still carry the highlight, icon or hidden text of its previous video.
                    holder.downloadStatusText.setVisibility(View.VISIBLE);
                    holder.downloadStatusText.setTextColor(grayTextColor);
                    // 设置视频名称
                    holder.videoNameText.setText(video.getVideoName());
                    holder.videoNameText.setTextColor(normalTextColor);
                    // 设置视频状态图标（默认播放图标）
                    holder.statusImage.setImageResource(R.drawable.vod_video_icon_play);

                    //已下载
                    if (video.getDownloadTag() == 1) {
                        // Tag 1 means downloaded. If isDownloading is also true, the row is
                        // highlighted in the selected colour, gets a different icon and reads
                        // "已完成"; otherwise it reads "已下载".
                        if (video.isDownloading()) {
                            holder.downloadStatusText.setTextColor(selectedTextColor);
                            holder.videoNameText.setTextColor(selectedTextColor);
                            holder.statusImage.setImageResource(R.drawable.vod_video_icon_last);
                            holder.downloadStatusText.setText("已完成");
                        } else {
                            holder.downloadStatusText.setText("已下载");
                        }
                    }
                    //暂停
                    else if (video.getDownloadTag() == 4) {
                        // Tag 4 shows the paused text in gray.
                        holder.downloadStatusText.setText("暂停");
                    }
                    //正在下载
                    else if (video.getDownloadTag() == 2) {
                        // Tag 2 treats getSequence as a percentage. A value from 0 to 100, e.g.
                        // 37, shows "37%" in the selected colour; any value outside that range
                        // shows "0%" in gray.
                        if (video.getSequence() >= 0 &&
                                video.getSequence() <= 100) {
                            holder.downloadStatusText.setText(
                                    video.getSequence() + "%"
                            );
                            holder.downloadStatusText.setTextColor(selectedTextColor);
                        } else {
                            holder.downloadStatusText.setText("0%");
                        }
                    }
                    //等待下载中
                    else if (video.getDownloadTag() == 3) {
                        // Tag 3 shows the waiting text and tag 0 shows "点击下载".
                        holder.downloadStatusText.setText("等待中");
                    }
                    //未下载
                    else if (video.getDownloadTag() == 0) {
                        holder.downloadStatusText.setText("点击下载");
                    } else {
                        // Any tag outside 0 to 4 clears the text, so no status from a recycled row
                        // stays visible.
                        holder.downloadStatusText.setText("");
                    }

                    // 编辑模式下的状态图标
                    if (editMode) {
                        // 如果当前视频已被用户选中
                        if (video.isSelected()) {
                            // 设置选中状态的图标
                            holder.statusImage.setImageResource(R.drawable.vod_download_checked);
                        } else {
                            // 设置未选中状态的图标
                            holder.statusImage.setImageResource(R.drawable.vod_download_unchecked);
                        }

                        // 编辑模式下，如果视频的下载状态标签为未开始下载
                        if (video.getDownloadTag() == 0) {
                            // 隐藏下载状态文字
                            holder.downloadStatusText.setVisibility(View.GONE);
                        }
                    }

                }
            }
        }
        // The edit-mode block runs after the download-state block, so its checkbox icon replaces
        // the play or last icon chosen there.
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Zero when the chapter or its videos are null, so such a group expands to nothing.
        Chapter chapter = chapters.get(groupPosition);
        if (chapter != null) {
            List<Video> videos = chapter.getVideos();
            if (videos != null) {
                return videos.size();
            }
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the Chapter object as stored, which may be null.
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
        GroupViewHolder holder;
        if (null == convertView) {
            // Group rows cache only the chapter name view. A null chapter leaves the text as it
            // was set.
            convertView = inflater.inflate(R.layout.dub_chapter_item, null);
            holder = new GroupViewHolder();
            holder.chapterNameText = convertView.findViewById(R.id.chapterNameText);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        Chapter chapter = chapters.get(groupPosition);
        if (chapter != null) {
            holder.chapterNameText.setText(chapter.getChapterName());
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child accepts clicks, whether or not editMode is on.
        return true;
    }

    private static class GroupViewHolder {
        private TextView chapterNameText;
    }

    /**
     * Holds the three views each child bind updates, filled once when the row is inflated.
     */
    private static class ChildViewHolder {
        private ImageView statusImage;
        private TextView videoNameText;
        private TextView downloadStatusText;
    }
}
