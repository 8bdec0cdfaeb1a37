/*
 * Shows a list of Track objects as word rows of the english_word_item layout, filling ten child
 * views cached in a WordViewHolder and sending taps back to the owning EnglishWordActivity. Each
 * row stores its position in the tags of the word text, record button and picture, so three shared
 * click listeners can turn a tap into a list index and call playWordAndMarkRead, selectWord or
 * playWordAtPosition. Word pictures are looked up on disk under pictureDir by the track title and
 * decoded in getView. The list is held by reference, so size and order follow whatever the
 * activity's list holds at bind time.
 */
package com.mibevel.PrimaryClassPhone.book.english.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.english.EnglishWordActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.utils.BitmapUtils;
import com.utils.StringUtils;

import java.io.File;
import java.util.List;

import app.word.Track;

public class EnglishWordAdapter extends BaseAdapter {

    private final EnglishWordActivity activity;
    private final List<Track> words;
    private final LayoutInflater inflater;
    /**
     * Base folder; pictures are looked up in its "picture" subfolder, named after the word.
     */
    private final String pictureDir;
    private final DisplayImageOptions imageOptions;

    public EnglishWordAdapter(EnglishWordActivity activity, List<Track> words, String pictureDir) {
        this.activity = activity;
        this.words = words;
        this.pictureDir = pictureDir;
        this.inflater = LayoutInflater.from(activity);
        DisplayImageOptions.Builder imageBuilder = new DisplayImageOptions.Builder();
        imageBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        imageBuilder.cacheInMemory(true);
        imageBuilder.imageScaleType(ImageScaleType.EXACTLY);
        this.imageOptions = imageBuilder.build();
    }

    /**
     * Tries the .png file first, then the .jpg file, returning the first path that exists or null;
     * with pictureDir "dir" and word "apple" it checks dir/picture/apple.png and then
     * dir/picture/apple.jpg.
     */
    private String findPictureFile(String word) {
        String picturePath = this.pictureDir + File.separator + "picture" + File.separator + word + ".png";
        if (new File(picturePath).exists()) return picturePath;
        picturePath = this.pictureDir + File.separator + "picture" + File.separator + word + ".jpg";
        if (new File(picturePath).exists()) return picturePath;
        return null;
    }

    @Override
    public Track getItem(int position) {
        // No null check: the list given to the constructor must not be null, and positions must be
        // within its size.
        return this.words.get(position);
    }

    @Override
    public int getCount() {
        return this.words.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WordViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.english_word_item, null);
            holder = new WordViewHolder();
            holder.wordText = (TextView) convertView.findViewById(R.id.wordText);
            holder.doneImage = (ImageView) convertView.findViewById(R.id.doneImage);
            holder.chineseText = (TextView) convertView.findViewById(R.id.chineseText);
            holder.phoneticText = (TextView) convertView.findViewById(R.id.phoneticText);
            holder.infoText = (TextView) convertView.findViewById(R.id.infoText);
            holder.englishSentenceText = (TextView) convertView.findViewById(R.id.englishSentenceText);
            holder.chineseSentenceText = (TextView) convertView.findViewById(R.id.chineseSentenceText);
            holder.recordButton = (ImageButton) convertView.findViewById(R.id.recordButton);
            holder.scoreText = (TextView) convertView.findViewById(R.id.scoreTextView);
            holder.wordImage = (ImageView) convertView.findViewById(R.id.wordImage);
            convertView.setTag(holder);
        } else {
            holder = (WordViewHolder) convertView.getTag();
        }
        // A null entry leaves the recycled row showing whatever it displayed before.
        Track track = this.words.get(position);
        if (track != null) {
            // doneImage marks a hidden track; INVISIBLE rather than GONE keeps the row layout the
            // same either way.
            if (track.isHidden()) {
                holder.doneImage.setVisibility(View.VISIBLE);
            } else {
                holder.doneImage.setVisibility(View.INVISIBLE);
            }
            // The track fields are reused as row texts: title fills wordText, artist chineseText,
            // album phoneticText, year infoText, path chineseSentenceText and genre
            // englishSentenceText; each view is made invisible when its value is empty.
            if (StringUtils.isNotEmpty(track.getTitle())) {
                holder.wordText.setVisibility(View.VISIBLE);
                holder.wordText.setText(track.getTitle());
                // The position goes into the tag so the single shared playListener knows which row
                // was tapped; it is rewritten on every bind because rows are recycled.
                holder.wordText.setTag(position);
                holder.wordText.setOnClickListener(this.playListener);
            } else {
                holder.wordText.setVisibility(View.INVISIBLE);
            }
            if (StringUtils.isNotEmpty(track.getArtist())) {
                holder.chineseText.setVisibility(View.VISIBLE);
                holder.chineseText.setText(track.getArtist());
            } else {
                holder.chineseText.setVisibility(View.INVISIBLE);
            }
            if (StringUtils.isNotEmpty(track.getAlbum())) {
                holder.phoneticText.setVisibility(View.VISIBLE);
                holder.phoneticText.setText(track.getAlbum());
            } else {
                holder.phoneticText.setVisibility(View.INVISIBLE);
            }
            if (StringUtils.isNotEmpty(track.getYear())) {
                holder.infoText.setText(track.getYear());
                holder.infoText.setVisibility(View.VISIBLE);
            } else {
                holder.infoText.setVisibility(View.INVISIBLE);
            }
            if (StringUtils.isNotEmpty(track.getPath())) {
                holder.chineseSentenceText.setVisibility(View.VISIBLE);
                holder.chineseSentenceText.setText(track.getPath());
            } else {
                holder.chineseSentenceText.setVisibility(View.INVISIBLE);
            }
            if (StringUtils.isNotEmpty(track.getGenre())) {
                holder.englishSentenceText.setVisibility(View.VISIBLE);
                holder.englishSentenceText.setText(track.getGenre());
            } else {
                holder.englishSentenceText.setVisibility(View.INVISIBLE);
            }
            // Only a positive duration is shown, with 分 appended, so 85.0F appears as "85.0分";
            // zero or a negative value hides the score.
            if (track.getDuration() > 0.0F) {
                holder.scoreText.setVisibility(View.VISIBLE);
                holder.scoreText.setText(track.getDuration() + "分");
            } else {
                holder.scoreText.setVisibility(View.INVISIBLE);
            }
            // The record button is retagged and given the listener on every bind, whether or not
            // the track has text.
            holder.recordButton.setTag(position);
            holder.recordButton.setOnClickListener(this.recordListener);

            // Hidden first so a recycled row never shows the previous word's picture when this
            // word has none or its file fails to decode.
            holder.wordImage.setVisibility(View.INVISIBLE);
            if (StringUtils.isNotEmpty(track.getTitle())) {
                String picturePath = findPictureFile(track.getTitle());
                if (StringUtils.isNotEmpty(picturePath) && new File(picturePath).exists()) {
                    // The picture is decoded here on each bind; a null result leaves the image
                    // hidden and without a click listener.
                    Bitmap originalBitmap = BitmapUtils.decodeFile(picturePath, 0);
                    if (originalBitmap != null) {
                        holder.wordImage.setVisibility(View.VISIBLE);
                        holder.wordImage.setTag(position);
                        holder.wordImage.setOnClickListener(this.imageListener);
                        holder.wordImage.setImageBitmap(originalBitmap);
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Each listener unboxes the Integer position set in the tapped view's tag by getView;
     * word-text taps go to playWordAndMarkRead.
     */
    private final View.OnClickListener playListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (Integer) view.getTag();
            EnglishWordAdapter.this.activity.playWordAndMarkRead(index);
        }
    };

    /**
     * Record button taps pass the row index to selectWord.
     */
    private final View.OnClickListener recordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (Integer) view.getTag();
            EnglishWordAdapter.this.activity.selectWord(index);
        }
    };

    /**
     * Picture taps pass the row index to playWordAtPosition, not to the method used for word-text
     * taps.
     */
    private final View.OnClickListener imageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (Integer) view.getTag();
            EnglishWordAdapter.this.activity.playWordAtPosition(index);
        }
    };

    /**
     * Built once per inflated row and kept in the row's tag so later binds skip the findViewById
     * lookups.
     */
    static class WordViewHolder {
        public TextView wordText;
        public TextView chineseText;
        public TextView phoneticText;
        public TextView infoText;
        public TextView englishSentenceText;
        public TextView chineseSentenceText;
        public ImageButton recordButton;
        public TextView scoreText;
        public ImageView wordImage;
        public ImageView doneImage;//已学习标志
    }
}
