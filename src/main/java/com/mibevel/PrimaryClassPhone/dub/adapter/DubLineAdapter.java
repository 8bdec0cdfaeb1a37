/*
 * Binds each sentence row purely from Subtitle fields and sends all clicks to DubEditActivity.
 * Tapping a word asks the activity to speak it, the play button asks it to replay, and the record
 * button toggles recording. The only Subtitle field written here is the cached word list. Flags
 * such as selected, recording, recorded, score and position are only read, so whatever code
 * changes them must refresh the list for rows to follow. Word wrapping measures each word against
 * a width fixed when the adapter is built.
 */
package com.mibevel.PrimaryClassPhone.dub.adapter;

import android.annotation.SuppressLint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import app.subtitle.Subtitle;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.dub.DubEditActivity;
import com.utils.DensityUtils;
import com.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Row adapter for the dubbing sentence list. Each row lays out the English sentence word by word
 * in at most two lines and reflects the per-line state kept on Subtitle (selected, recording, recorded,
 * score, position). Button clicks go back to DubEditActivity.
 */
public class DubLineAdapter extends BaseAdapter implements OnClickListener {

    /**
     * Held by reference and may be null, which yields zero rows.
     */
    private final List<Subtitle> items;
    private final LayoutInflater inflater;
    /**
     * Serves as the context for building views and as the target of every click callback.
     */
    private final DubEditActivity activity;
    private final int blackTextColor;    // 黑色文字
    private final int selectedTextColor; // 选中状态的文字颜色
    private final int grayTextColor;     // 灰色文字
    /**
     * Fixed in the constructor, so a later change of window width is not reflected in wrapping.
     */
    private final int contentWidth;      // 屏幕宽度（减去边距）
    public DubLineAdapter(DubEditActivity activity, List<Subtitle> items) {
        this.items = items;
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        blackTextColor = ContextCompat.getColor(activity, R.color.black);
        selectedTextColor = ContextCompat.getColor(activity, R.color.list_text_color_selected);
        grayTextColor = ContextCompat.getColor(activity, R.color.darkGray);

        // 获取屏幕宽度（减去两边边距）
        DisplayMetrics metric = new DisplayMetrics();
        // Fills the metrics with the default display's size in pixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Example: at a density of 3, 46dp is 138px, so a 1080px screen leaves 942px for words.
        this.contentWidth = metric.widthPixels - DensityUtils.dpToPxStatic(46.0F);
    }

    //朗读英文单词
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the word text set in getView, so this one shared listener serves every
            // word view in every row.
            String word = (String) view.getTag();
            activity.speakWord(word);
        }
    };

    @Override
    public Subtitle getItem(int position) {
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
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        LineViewHolder holder;
        if (null == convertView) {
            // Rows are inflated once and then rebound. Every view's state below is set on both
            // branches, so recycled rows stay correct.
            convertView = inflater.inflate(R.layout.dub_item, null);
            holder = new LineViewHolder();
            holder.containerView = convertView.findViewById(R.id.containerView);
            holder.indexText = convertView.findViewById(R.id.indexText);
            holder.evaluatorImage = convertView.findViewById(R.id.evaluatorImage);
            holder.durationText = convertView.findViewById(R.id.durationText);
            holder.progressBar = convertView.findViewById(R.id.progressBar);
            holder.chineseText = convertView.findViewById(R.id.chineseText);
            holder.englishLayout0 = convertView.findViewById(R.id.englishLL0);
            holder.englishLayout1 = convertView.findViewById(R.id.englishLL1);
            holder.scoreText = convertView.findViewById(R.id.scoreText);
            holder.playButton = convertView.findViewById(R.id.playButton);
            holder.recordButton = convertView.findViewById(R.id.recordButton);

            convertView.setTag(holder);
        } else {
            holder = (LineViewHolder) convertView.getTag();
        }
        if (items != null) {
            Subtitle line = items.get(position);
            if (line != null) {
                // Both word rows are emptied and the second is hidden, because a recycled row
                // still holds the previous sentence's word views.
                holder.englishLayout0.removeAllViews();
                holder.englishLayout1.removeAllViews();
                holder.englishLayout1.setVisibility(View.GONE);
                //整句英文（逐单词）
                if (line.lines == null) {
                    // The sentence is split once and cached on the Subtitle, so later binds reuse
                    // the same word list.
                    line.lines = StringUtils.splitToWords(line.firstLine);
                }
                if (line.lines != null) {
                    int size = line.lines.size();
                    // A single LayoutParams is shared by all word views in this bind; each view
                    // wraps its content.
                    LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    int currentWidth = 0; // 当前行已用宽度
                    int lineCount = 1;    // 当前行数
                    for (int i = 0; i < size; i++) {
                        String word = line.lines.get(i);
                        // Null or empty words are skipped before any view is built.
                        if (!StringUtils.isNotEmpty(word)) {
                            continue;
                        }
                        // 创建 TextView
                        TextView textView = new TextView(activity);
                        textView.setPadding(0, 0, 0, 0);
                        textView.setText(word);
                        textView.setTextColor(blackTextColor);
                        textView.setTextSize(16);
                        textView.setTag(word); // 用于点击朗读
                        textView.setClickable(true);
                        textView.setFocusable(true);
                        textView.setLayoutParams(tvParams);

                        // Words use the shared listener, not the adapter itself. The adapter's
                        // onClick only handles the two buttons.
                        textView.setOnClickListener(clickListener);
                        // 计算当前词的宽度
                        int textWidth = StringUtils.measureWidth(textView);
                        // currentWidth is the width already used on the current line.
                        currentWidth += textWidth;
                        // 判断是否需要换行（如果超过屏幕宽度）
                        if (currentWidth > contentWidth) {
                            currentWidth = textWidth;
                            lineCount++;
                            if (lineCount > 2) { // 最多 2 行
                                break; // 超过 2 行，停止添加
                            }
                        }
                        // 添加到对应行
                        if (lineCount == 1) {
                            holder.englishLayout0.addView(textView);
                        } else {
                            // The second row is made visible only when a word actually reaches it.
                            holder.englishLayout1.setVisibility(View.VISIBLE);
                            holder.englishLayout1.addView(textView);
                        }

                    }
                }

                // Index text shows position over total, e.g. the third of 12 lines reads "3/12".
                holder.indexText.setText((position + 1) + "/" + items.size());
                holder.chineseText.setText(line.secondLine); // 中文句子显示
                // Duration is in milliseconds. The bar's maximum adds 500, e.g. 3200 ms gives a
                // max of 3700.
                holder.progressBar.setMax(line.duration + 500);

                // 设置监听器
                holder.playButton.setOnClickListener(this);
                // The adapter listens to both buttons and onClick tells them apart by view id.
                // Whether a button can be clicked depends only on the enabled state set below.
                holder.recordButton.setOnClickListener(this);

                // Only the selected line is active, with a highlighted background, live progress and
                // enabled buttons. Other lines are reset to zero progress and disabled buttons,
                // which recycled rows rely on.
                if (line.selected) {
                    holder.containerView.setBackground(ContextCompat.getDrawable(activity, R.drawable.dub_item_bg_1));
                    // Position is in the same millisecond units as the bar's maximum.
                    holder.progressBar.setProgress(line.position);
                    holder.indexText.setTextColor(selectedTextColor);
                    holder.recordButton.setEnabled(true);
                    holder.playButton.setEnabled(true);

                    holder.recordButton.setBackgroundResource(R.drawable.dub_record_button_selected);
                    holder.playButton.setBackgroundResource(R.drawable.dub_my_2); // 我的配音按钮
                    if(line.recording){
                        // The recording display is set again further down. This earlier copy also
                        // disables the evaluator image for the selected row.
                        holder.evaluatorImage.setVisibility(View.INVISIBLE);
                        holder.evaluatorImage.setEnabled(false);
                        holder.scoreText.setVisibility(View.VISIBLE);
                        holder.scoreText.setText("正在录音");
                    }
                } else {
                    holder.containerView.setBackground(ContextCompat.getDrawable(activity, R.drawable.dub_item_bg));
                    holder.progressBar.setProgress(0);
                    holder.indexText.setTextColor(grayTextColor);

                    holder.recordButton.setEnabled(false);
                    holder.playButton.setEnabled(false);
                    holder.recordButton.setBackgroundResource(R.drawable.dub_button_record_unselected);
                    holder.playButton.setBackgroundResource(R.drawable.dub_my_0);
                }
                // Integer division truncates, e.g. 3900 ms shows "3秒".
                holder.durationText.setText((line.duration / 1000) + "秒");

                // recorded decides only whether the play button shows. INVISIBLE keeps its space, so
                // the row layout does not shift.
                if (line.recorded) {
                    // recorded only controls whether the play button is visible; enabling it
                    // depends on selection.
                    holder.playButton.setVisibility(View.VISIBLE);
                } else {
                    holder.playButton.setVisibility(View.INVISIBLE);
                }

                //测评结果
                if (line.recording) {
                    // recording takes precedence over any score and shows the recording text
                    // instead.
                    holder.evaluatorImage.setVisibility(View.INVISIBLE);
                    holder.scoreText.setVisibility(View.VISIBLE);
                    holder.scoreText.setText("正在录音");
                } else if (line.score > 0) {
                    holder.evaluatorImage.setVisibility(View.VISIBLE);
                    holder.evaluatorImage.setEnabled(true);

                    // 格式化分数为两位小数
                    DecimalFormat df = new DecimalFormat(".00");
                    // Score is multiplied by 20 for display, so 4.6 gives "92.00". The ".00"
                    // pattern has no integer digit, so score 0.03 gives ".60".
                    String score = df.format(line.score * 20);

                    // Thresholds apply to the raw score: above 4.9 (98 points), above 4.5 (90) and
                    // above 3.9 (78). A lower positive score shows the last image and hides the
                    // number.
                    if (line.score > 4.9f) {
                        holder.evaluatorImage.setImageResource(R.drawable.dubbing_img_excellent);
                        holder.scoreText.setVisibility(View.VISIBLE);
                        holder.scoreText.setText(score);
                    } else if (line.score > 4.5f) {
                        holder.evaluatorImage.setImageResource(R.drawable.dubbing_img_great);
                        holder.scoreText.setVisibility(View.VISIBLE);
                        holder.scoreText.setText(score);
                    } else if (line.score > 3.9f) {
                        holder.evaluatorImage.setImageResource(R.drawable.dubbing_img_good);
                        holder.scoreText.setVisibility(View.VISIBLE);
                        holder.scoreText.setText(score);
                    } else {
                        holder.evaluatorImage.setImageResource(R.drawable.dubbing_img_fighting);
                        holder.scoreText.setVisibility(View.INVISIBLE);
                    }
                } else if (line.score == 0) {
                    // A score of exactly 0 hides both the image and the number.
                    holder.evaluatorImage.setVisibility(View.INVISIBLE);
                    holder.evaluatorImage.setEnabled(false);
                    holder.scoreText.setVisibility(View.INVISIBLE);
                } else {
                    // Only a negative score reaches this branch, and it shows "测评出错" instead of a
                    // number.
                    holder.evaluatorImage.setVisibility(View.INVISIBLE);
                    holder.evaluatorImage.setEnabled(false);
                    holder.scoreText.setVisibility(View.VISIBLE);
                    holder.scoreText.setText("测评出错");
                }
            }
        }

        return convertView;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Other view ids are ignored. Word views never reach here because they use clickListener.
        switch (v.getId()) {
            case R.id.playButton: // 播放按钮（我的配音）
                activity.replayWord();
                break;
            case R.id.recordButton: // 录音按钮
                activity.toggleRecording();
                break;
            default:
                break;
        }
    }

    /**
     * Caches all row views once per inflated row. Word views are rebuilt on every bind rather than
     * cached.
     */
    private static class LineViewHolder {
        private View containerView;
        private TextView indexText;
        private ImageView evaluatorImage;
        private TextView durationText;
        private ProgressBar progressBar;
        private TextView chineseText;
        private LinearLayout englishLayout0;
        private LinearLayout englishLayout1;
        private TextView scoreText;
        private Button playButton;
        private Button recordButton;
    }
}
