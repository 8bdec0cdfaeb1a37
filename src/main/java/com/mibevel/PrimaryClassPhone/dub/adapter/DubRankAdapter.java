/*
 * Shows a dubbing leaderboard, one DubRank per row, with score, display name, place, date and a
 * round avatar. The first three list positions show gold, silver and copper icons in place of a
 * number. Later rows print the DubRank's own rank field plus one. Avatars are fetched through
 * Universal Image Loader from a base URL resource plus the user id, then cropped to a circle by
 * BitmapUtils and set on the row.
 */
package com.mibevel.PrimaryClassPhone.dub.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.utils.BitmapUtils;
import com.utils.DateUtils;
import com.utils.NicknameUtils;
import com.utils.StringUtils;
import rank.DubRank;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 排行
 *
 */
public class DubRankAdapter extends BaseAdapter {

    /**
     * Held by reference and may be null, giving zero rows.
     */
    private final List<DubRank> items;
    private final LayoutInflater inflater;
    private final String imageBaseUrl;

    public DubRankAdapter(Context context, List<DubRank> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        // Base image URL read once from string resources and joined into each avatar URL.
        imageBaseUrl = context.getResources().getString(R.string.IMAGE_URL);
    }

    @Override
    public DubRank getItem(int position) {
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

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RankViewHolder holder;
        if (null == convertView) {
            // Rows are inflated once and then rebound, so every view below is set on every bind.
            convertView = inflater.inflate(R.layout.dub_rank_item, null);
            holder = new RankViewHolder();
            holder.rankText = convertView.findViewById(R.id.rankTextView);
            holder.prizeIcon = convertView.findViewById(R.id.prizeIconImage);
            holder.scoreText = convertView.findViewById(R.id.scoreTextView);
            holder.timeText = convertView.findViewById(R.id.timeText);
            holder.nickNameText = convertView.findViewById(R.id.nickNameText);
            holder.portraitImage = convertView.findViewById(R.id.portraitImageView);
            convertView.setTag(holder);
        } else {
            holder = (RankViewHolder) convertView.getTag();
        }
        if (items != null) {
            DubRank rank = items.get(position);
            if (rank != null) {
                // 格式化分数为两位小数
                DecimalFormat df = new DecimalFormat(".00");
                // The score is scaled by 20 for display, e.g. 4.6 becomes "92.00分". The ".00"
                // pattern has no integer digit, so 0.03 gives ".60".
                String score = df.format(rank.score * 20);
                holder.scoreText.setText(score + "分");
                // Name fallback: an empty nickname shows the user id masked by NicknameUtils; if
                // the user id is also empty, the row reads "未登录".
                if(StringUtils.isEmpty(rank.nickName)){
                    if(StringUtils.isNotEmpty(rank.userId)){
                        holder.nickNameText.setText(NicknameUtils.maskNickname(rank.userId));
                    } else {
                        holder.nickNameText.setText("未登录");
                    }
                } else {
                    holder.nickNameText.setText(rank.nickName);
                }

                //第一名
                if (position == 0) {
                    // Medals follow list position, not rank.rank, so they track the order of the
                    // list as given.
                    holder.prizeIcon.setVisibility(View.VISIBLE);
                    holder.rankText.setVisibility(View.GONE);
                    holder.prizeIcon.setImageResource(R.drawable.dubbing_icon_gold);
                }
                //第二名
                else if (position == 1) {
                    holder.prizeIcon.setVisibility(View.VISIBLE);
                    holder.rankText.setVisibility(View.GONE);
                    holder.prizeIcon.setImageResource(R.drawable.dubbing_icon_silver);
                }
                //第三名
                else if (position == 2) {
                    holder.prizeIcon.setVisibility(View.VISIBLE);
                    holder.rankText.setVisibility(View.GONE);
                    holder.prizeIcon.setImageResource(R.drawable.dubbing_icon_copper);
                }
                //其他名次
                else {
                    // Rows from index 3 on hide the medal and show the number, so a recycled medal
                    // row switches back correctly.
                    holder.prizeIcon.setVisibility(View.GONE);
                    holder.rankText.setVisibility(View.VISIBLE);
                    // Adds one to rank.rank, e.g. 5 shows "6". This value comes from the data, not
                    // from the row's position.
                    holder.rankText.setText(String.valueOf(rank.rank + 1));
                }

                if(StringUtils.isNotEmpty(rank.createTime)){
                    String dateText = DateUtils.formatDate(DateUtils.parseDateTime(rank.createTime));
                    holder.timeText.setText(dateText);
                } else {
                    // An empty createTime clears the date, so a recycled row does not keep the
                    // previous one.
                    holder.timeText.setText("");
                }

                // The default avatar is set first, so a recycled row does not show the previous
                // user's face while loading.
                holder.portraitImage.setImageResource(R.drawable.avatar_small);
                // Example: base + "/face/" + userId + ".png". A null userId becomes the text
                // "null" in the URL.
                String url =  imageBaseUrl + "/face/" + rank.userId + ".png";
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                // RGB_565 uses two bytes per pixel instead of four, and images are kept in the
                // memory cache. Scaling is EXACTLY, as set on the builder.
                builder.bitmapConfig(Bitmap.Config.RGB_565);
                builder.cacheInMemory();
                builder.imageScaleType(ImageScaleType.EXACTLY);
                DisplayImageOptions options = builder.build();
                // Loading runs asynchronously. The completion callback writes the rounded bitmap
                // into the holder captured at this bind.
                ImageLoader.getInstance().displayImage(url, holder.portraitImage,
                        options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }
                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                // The loaded bitmap is turned into a round image before it
                                // replaces the placeholder.
                                Bitmap bm = BitmapUtils.toRoundBitmap(bitmap);
                                holder.portraitImage.setImageBitmap(bm);
                            }
                        });
            }
        }
        return convertView;
    }

    /**
     * Views cached once per inflated row, including the portrait the load callback writes to.
     */
    private static class RankViewHolder {
        private TextView rankText;
        private ImageView prizeIcon;
        private TextView scoreText;
        private TextView timeText;
        private TextView nickNameText;
        private ImageView portraitImage;
    }
}
