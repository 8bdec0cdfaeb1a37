/*
 * Shows dubbing drafts, one VideoDraft per row. Each row has the chapter and video name, elapsed
 * time since creation, a cover image and a completion count. The count comes from the draft's
 * score detail string, which holds per-line scores separated by "|"; each positive score counts as
 * one finished line. Row views are recycled through a holder, and every field is rewritten on each
 * bind.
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
import com.utils.StringUtils;

import java.io.File;
import java.util.List;

/**
 * dubbing草稿适配器
 *
 */
public class DubDraftAdapter extends BaseAdapter {

    /**
     * May be null, in which case the list shows zero rows.
     */
    private List<VideoDraft> items;
    private LayoutInflater inflater;
    private String coverDirectory;

    /**
     * 构造函数
     *
     * @param items          草稿列表
     * @param coverDirectory 封面保存目录
     */
    public DubDraftAdapter(Context context, List<VideoDraft> items, String coverDirectory) {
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
        DraftViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.dub_draft_item, null);
            holder = new DraftViewHolder();
            holder.coverImage = convertView.findViewById(R.id.coverImageView);
            holder.timeText = convertView.findViewById(R.id.timeTextView);
            holder.nameText = convertView.findViewById(R.id.nameTextView);
            holder.completeText = convertView.findViewById(R.id.completeTextView);
            convertView.setTag(holder);
        } else {
            holder = (DraftViewHolder) convertView.getTag();
        }
        if (items != null) {
            VideoDraft video = items.get(position);
            if (video != null) {
                // Chapter name and video name are joined with a single space into one label.
                holder.nameText.setText(video.getChapterName() + " " + video.getVideoName());
                String timeText = DateUtils.formatTimeAgo(DateUtils.parseDateTime(video.getCreateTime()));
                holder.timeText.setText(timeText);

                //文件路径 cover.jpg
                String filename = coverDirectory + File.separator + video.getChapterId() + File.separator +
                        AppConstants.getSeparator() + video.getVideoId() + File.separator + "cover.jpg";
                // Uses the same cover layout as the works list,
                // root/chapterId/<separator>videoId/cover.jpg. If the file is missing, a default
                // background is used.
                File file = new File(filename);
                if (file.exists()) {
                    Bitmap bitmap = BitmapUtils.decodeFile(filename, 0);
                    holder.coverImage.setImageBitmap(bitmap);
                } else {
                    holder.coverImage.setImageResource(R.drawable.dub_video_bg);
                }

                // Example: "4.2||0|3.5" splits into four entries. The empty one is skipped and "0"
                // is not positive, so completeCount is 2. String.split drops trailing empty
                // entries, so "4.2|3.5||" gives only two entries, while an empty detail string
                // gives one empty entry.
                String[] scores = video.getScoreDetail().split("\\|");
                int completeCount = 0;
                if (scores != null && scores.length > 0) {
                    for (String score : scores) {
                        if (StringUtils.isNotEmpty(score) &&
                                Float.parseFloat(score) > 0) {
                            completeCount++;
                        }
                    }
                }
                // The denominator is every split entry, including empty and zero ones, e.g.
                // "进度：2/4".
                String complete = "进度：" + completeCount + "/" + scores.length;
                holder.completeText.setText(complete);
            }
        }
        return convertView;
    }


    /**
     * Views cached once per inflated row so binds skip the lookups.
     */
    private static class DraftViewHolder {
        private ImageView coverImage;
        private TextView timeText;
        private TextView nameText;
        private TextView completeText;
    }
}
