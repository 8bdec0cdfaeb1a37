/*
 * Lists dubbing works, one VideoDraft per row, as an Android list adapter. It keeps the list
 * passed in by reference, so the owner's later edits show up after a refresh. getView reuses row
 * views through a holder. It then shows one of two things, chosen by the draft's state: a progress
 * percentage, or a cover image read from a path under the cover directory.
 */
package com.mibevel.PrimaryClassPhone.dub.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.dubbing.VideoDraft;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.utils.BitmapUtils;
import com.utils.DateUtils;

import java.io.File;
import java.util.List;

/**
 * dubbing作品适配器
 *
 */
public class DubArtAdapter extends BaseAdapter {

    /**
     * May be null. The adapter then reports zero rows and getItem returns null.
     */
    private List<VideoDraft> items;
    private LayoutInflater inflater;
    /**
     * Root folder for covers. Each cover is read from root/chapterId/<separator>videoId/cover.jpg.
     */
    private String coverDirectory;

    /**
     * 构造函数
     *
     * @param items          作品列表
     * @param coverDirectory 封面保存目录
     */
    public DubArtAdapter(Context context, List<VideoDraft> items, String coverDirectory) {
        this.items = items;
        this.coverDirectory = coverDirectory;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public VideoDraft getItem(int position) {
        if (items != null) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArtViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.dub_art_item, null);
            holder = new ArtViewHolder();
            holder.coverImage = convertView.findViewById(R.id.coverImageView);
            holder.chapterNameText = convertView.findViewById(R.id.chapterNameTextView);
            holder.videoNameText = convertView.findViewById(R.id.videoNameTextView);
            holder.scoreText = convertView.findViewById(R.id.scoreTextView);
            holder.timeText = convertView.findViewById(R.id.timeTextView);
            holder.progressText = convertView.findViewById(R.id.progressTextView);
            convertView.setTag(holder);
        } else {
            holder = (ArtViewHolder) convertView.getTag();
        }
        if (items != null) {
            VideoDraft video = items.get(position);
            if (video != null) {
                holder.chapterNameText.setText(video.getChapterName());
                holder.videoNameText.setText(video.getVideoName());
                // createTime is parsed into a date, and DateUtils turns that date into
                // elapsed-time text.
                String timeText = DateUtils.formatTimeAgo(DateUtils.parseDateTime(video.getCreateTime()));
                holder.timeText.setText(timeText);
                //未完成
                if (video.getState() == 2) {
                    // State 2 shows progress instead of a cover, e.g. progress 45 is shown as
                    // "45%".
                    holder.coverImage.setVisibility(View.GONE);
                    holder.progressText.setVisibility(View.VISIBLE);
                    holder.progressText.setText(video.getProgress() + "%");
                }
                //已完成
                else {
                    // Each branch sets the visibility of both the cover and the progress text, so
                    // a recycled row never keeps the other state's layout.
                    holder.progressText.setVisibility(View.GONE);
                    holder.coverImage.setVisibility(View.VISIBLE);
                    //文件路径 cover.jpg
                    String filename = coverDirectory + File.separator + video.getChapterId() + File.separator +
                            AppConstants.getSeparator() + video.getVideoId() + File.separator + "cover.jpg";
                    // Example: root "/covers", chapter 3 and video 7 give "/covers/3/" + separator
                    // + "7/cover.jpg". The separator text comes from AppConstants and goes
                    // directly before the video id.
                    File file = new File(filename);
                    if (file.exists()) {
                        Bitmap bitmap = BitmapUtils.decodeFile(filename, 0);
                        holder.coverImage.setImageBitmap(bitmap);
                    } else {
                        // If there is no cover file, the default background is set. This also
                        // replaces any bitmap left from the row's previous item.
                        holder.coverImage.setImageResource(R.drawable.dub_video_bg);
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Child views looked up once per inflated row and reused on every later bind.
     */
    private static class ArtViewHolder {
        private ImageView coverImage;
        private TextView timeText;
        private TextView scoreText;
        private TextView chapterNameText;
        private TextView videoNameText;
        private TextView progressText;
    }
}
