/*
 * Streams a book's audio tracks over HTTP while showing its cover and an HTML description page.
 * showContent sets up the WebView and player, then fetches books.xml on a background thread. That
 * thread posts MSG_LOAD_TRACKS when it parses a non-empty list and MSG_EXIT otherwise, and
 * PlaybackHandler runs loadBook or closes the screen on the main thread. loadBook chooses the
 * start track and position, playCurrentTrack prepares it asynchronously, and onPrepared starts
 * playback along with a one-second timer whose task posts progress updates. The flags isPlaying,
 * isPrepared, isSeeking and isReleased are shared by the buttons, player callbacks and timer
 * thread. Books whose purchase flag is "y" cannot change track, and saved positions are neither
 * restored nor written for them.
 */
package com.mibevel.PrimaryClassPhone.tool.home;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.base.BaseActivity;
import com.base.PreferenceStore;
import com.util.log.LogUtil;
import com.util.VersionUtil;
import com.util.TimeUtil;
import com.view.TipsToast;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.tool.ebook.EbookParser;
import com.mibevel.PrimaryClassPhone.tool.ebook.EbookTrack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import app.book.Book;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeEductionActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

    private static final int MSG_EXIT = 0x65;
    /**
     * Posted by ProgressTask once per second while playing.
     */
    private static final int MSG_UPDATE_PROGRESS = 4096;
    /**
     * Posted by the loader thread once a non-empty track list is parsed.
     */
    private static final int MSG_LOAD_TRACKS = 0x6d;

    private Book book;
    private MediaPlayer mediaPlayer;
    private ImageView backButton;
    private ImageView previousButton;
    private ImageView playButton;
    private ImageView nextButton;
    private TextView durationTextView;
    private TextView progressTextView;
    private TextView headTitle;
    private ImageView coverImage;
    private WebView webView;
    private SeekBar trackSeekBar;
    /**
     * Set by loadBook when a saved position above zero exists; the first startPlayback seeks to
     * savedPosition once and clears it.
     */
    private boolean pendingSeek;
    private int savedPosition;
    /**
     * Index into tracks; loadBook restores it from PreferenceStore and the next and previous
     * buttons move it.
     */
    private int currentIndex;
    /**
     * Assigned on the loader thread and read on the main thread after MSG_LOAD_TRACKS arrives.
     */
    private List<EbookTrack> tracks;

    private boolean isPlaying = false;
    private boolean isSeeking = false;
    /**
     * Set only by releasePlayer; the callbacks and the timer task check it before touching views.
     */
    private boolean isReleased = false;
    /**
     * False from reset until onPrepared, so startPlayback does nothing on a player that is not
     * ready.
     */
    private boolean isPrepared = false;

    /**
     * Timer and its single progress task; cancelTimer nulls both so startProgressTimer can create
     * them again.
     */
    private Timer timer;
    private TimerTask progressTask;

    private final Handler handler = new PlaybackHandler(this);
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops progress updates while the user drags, so the timer does not move the thumb
            // away from the finger; onSeekComplete clears it.
            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress is in milliseconds because onPrepared sets the bar's max to the track
            // duration.
            mediaPlayer.seekTo(seekBar.getProgress());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent() != null) {
            // Read before super.onCreate so the book is set for anything the base onCreate
            // triggers.
            book = (Book) getIntent().getSerializableExtra("book");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreateExtra() {
        currentIndex = 0;
        // initPlayer is called here and again in showContent; its null checks make the second call
        // create nothing new.
        initPlayer();
    }

    private void initPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
        }
        if (timer == null) {
            timer = new Timer();
        }
    }

    @Override
    protected void findViews() {
        backButton = (ImageView) findViewById(R.id.head_left);
        headTitle = (TextView) findViewById(R.id.head_title);
        previousButton = (ImageView) findViewById(R.id.previousButton);
        playButton = (ImageView) findViewById(R.id.playButton);
        nextButton = (ImageView) findViewById(R.id.nextButton);
        durationTextView = (TextView) findViewById(R.id.durationTextView);
        progressTextView = (TextView) findViewById(R.id.progressTextView);
        coverImage = (ImageView) findViewById(R.id.coverImage);
        webView = (WebView) findViewById(R.id.webView);
        trackSeekBar = (SeekBar) findViewById(R.id.trackSeekBar);
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.home_education_activity);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        trackSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // Links clicked in the description open in the same WebView rather than in another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    private void loadBooksXml() {
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // The track list lives under the book id on the CDN; a 5 s connect and read
                    // timeout bounds the wait.
                    String url = "http://cdn.ebook.example/ebook/ok/" + book.getBookId() + "/books.xml";
                    URL urlobj = new URL(url);
                    conn = (HttpURLConnection) urlobj.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("GET");
                    // Only a 200 response is parsed; any other code falls through to MSG_EXIT.
                    if (conn.getResponseCode() == 200) {
                        InputStream is = conn.getInputStream();
                        try {
                            tracks = EbookParser.parse(is);
                        } finally {
                            is.close();
                        }
                        // A null or empty list falls through to MSG_EXIT, while a non-empty one
                        // returns early so MSG_EXIT is not also sent.
                        if (tracks == null || tracks.size() <= 0) {
                        } else {
                            sendMessage(MSG_LOAD_TRACKS);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Reached on a non-200 code, an empty list or any exception, and closes the
                // screen.
                sendMessage(MSG_EXIT);
            }
        }).start();
    }

    /**
     * Handler was created with the activity on the main thread, so these messages are handled
     * there even when sent from the loader thread.
     */
    private void sendMessage(int msgType) {
        Message msg = new Message();
        msg.what = msgType;
        handler.sendMessage(msg);
    }

    private void startPlayback() {
        // Plays only when not already playing and prepared; a pending resume seek is applied just
        // before start, once.
        if (!isPlaying && isPrepared) {
            if (pendingSeek) {
                mediaPlayer.seekTo(savedPosition);
                pendingSeek = false;
            }
            mediaPlayer.start();
            isPlaying = true;
            playButton.setBackgroundResource(R.drawable.ebook_pause_button);
        }
    }

    private void loadCover() {
        if (book != null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            // RGB_565 uses two bytes per pixel, and the image is kept in the memory cache and
            // scaled exactly to the view.
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.cacheInMemory();
            builder.imageScaleType(ImageScaleType.EXACTLY);
            DisplayImageOptions options = builder.build();
            String url = "http://cdn.ebook.example/ebook/ok/" + book.getBookId() + "/cover.jpg";
            ImageLoader.getInstance().displayImage(url, coverImage, options);
        }
    }

    private void savePlaybackPosition() {
        // Only books whose purchase flag is "n" save state. For book id 42 paused on track 3 at
        // 61000 ms, "lastOpenEBook42" stores 3 and "lastOpenEBook42-3" stores 61000.
        if (book != null && mediaPlayer != null && book.getNeedPurchase().equals("n")) {
            int position = mediaPlayer.getCurrentPosition();
            PreferenceStore.getInstance().putString("lastOpenBook", book.getBookId());
            PreferenceStore.getInstance().putInt("lastOpenEBook" + book.getBookId(), currentIndex);
            PreferenceStore.getInstance().putInt("lastOpenEBook" + book.getBookId() + "-" + currentIndex, position);
        }
    }

    protected void cancelTimer() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (timer != null) {
            // purge removes cancelled tasks from the queue before cancel stops the timer thread.
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    private void releasePlayer() {
        // Pausing runs while isReleased is still false, so the play button image is reset first.
        pausePlayback();
        if (mediaPlayer != null) {
            // Listeners are detached before stop and release, so no callback reaches the activity
            // afterwards.
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnBufferingUpdateListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        isPlaying = false;
        isSeeking = false;
        // From here on, pending timer ticks and callbacks skip their UI work.
        isReleased = true;
        cancelTimer();
        // Cancels any requests the application still holds under this activity's TAG.
        MyApplication.getInstance().cancelRequests(TAG);
        handler.removeCallbacksAndMessages(null);
        if (tracks != null) {
            tracks.clear();
        }
        tracks = null;
        book = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.nextButton:
                if (book != null) {
                    // Books flagged "y" cannot change track; the toast asks for purchase and the
                    // early return skips super.onClick.
                    if (book.getNeedPurchase().equals("y")) {
                        TipsToast.show(context, R.drawable.tips_warning, "请购买");
                        return;
                    } else {
                        // Advances only when a later track exists; the flags are cleared so the
                        // new track starts from a clean state.
                        if (tracks != null && currentIndex < tracks.size() - 1) {
                            pausePlayback();
                            isPlaying = false;
                            isSeeking = false;
                            currentIndex += 1;
                            playCurrentTrack();
                        }
                    }
                } else {
                    return;
                }
                break;
            case R.id.playButton:
                if (book != null) {
                    // Toggles between pause and play based on isPlaying.
                    if (isPlaying) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                } else {
                    return;
                }
                break;
            case R.id.previousButton:
                if (book != null) {
                    if (book.getNeedPurchase().equals("y")) {
                        TipsToast.show(context, R.drawable.tips_warning, "请购买");
                        return;
                    } else {
                        // Moves back only when not on the first track.
                        if (tracks != null && currentIndex > 0) {
                            pausePlayback();
                            isPlaying = false;
                            isSeeking = false;
                            currentIndex -= 1;
                            playCurrentTrack();
                        }
                    }
                } else {
                    return;
                }
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    private void pausePlayback() {
        if (isPlaying) {
            mediaPlayer.pause();
            isPlaying = false;
            if (!isReleased) {
                playButton.setBackgroundResource(R.drawable.ebook_play_button);
            }
        }
    }

    @Override
    protected void showContent() {
        if (book == null) {
            onBackPressed();
        }
        // Order matters: the WebView and player must exist before loadBook runs from the loader's
        // message.
        configureWebView();
        initPlayer();
        loadBooksXml();
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(false);
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptEnabled(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        // setMediaPlaybackRequiresUserGesture exists only from API 17 upward.
        if (VersionUtil.hasJellyBeanMr1()) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the track and position, cancels tagged requests and drops messages already queued,
        // including a pending MSG_LOAD_TRACKS or MSG_EXIT.
        savePlaybackPosition();
        MyApplication.getInstance().cancelRequests(TAG);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void startProgressTimer() {
        // Only one task is ever scheduled; it first fires after 1000 ms and then every 1000 ms.
        if (progressTask == null) {
            progressTask = new ProgressTask();
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(progressTask, 1000, 1000);
        }
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        isPlaying = false;
        if (!isReleased) {
            playButton.setBackgroundResource(R.drawable.ebook_play_button);
        }
        // Auto-advances to the next track unless the book needs purchase or this was the last
        // track.
        if (book.getNeedPurchase().equals("y")) {
            TipsToast.show(context, R.drawable.tips_warning, "请购买");
        } else {
            if (tracks != null && currentIndex < tracks.size() - 1) {
                currentIndex += 1;
                playCurrentTrack();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        isPlaying = false;
        isPrepared = false;
        hideLoading();
        if (!isReleased) {
            playButton.setBackgroundResource(R.drawable.ebook_play_button);
        }
        // Returning false makes MediaPlayer go on to call onCompletion, which may move to the next
        // track.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The timer starts, the player is marked prepared, and playback starts with any pending
        // seek; the seek bar max becomes the duration in milliseconds.
        startProgressTimer();
        hideLoading();
        isPrepared = true;
        startPlayback();
        updateTitle();
        if (!isReleased) {
            trackSeekBar.setMax(mp.getDuration());
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer arg0) {
        // Ends the drag state set by the seek bar, so progress updates resume.
        isSeeking = false;
        hideLoading();
    }

    public void playCurrentTrack() {
        if (tracks != null) {
            // An index out of range or a null track returns without touching the player.
            if (currentIndex > -1 && currentIndex < tracks.size()) {
                EbookTrack track = tracks.get(currentIndex);
                if (track == null) {
                    return;
                }
                try {
                    // isPrepared is cleared before reset, so a play press during preparation
                    // cannot start the player.
                    isPrepared = false;
                    mediaPlayer.reset();
                    // The track URL is the book id folder plus the track's file name with ".mp3"
                    // appended.
                    String url = "http://cdn.ebook.example/ebook/ok/" + book.getBookId() + "/" + track.getFileName() + ".mp3";
                    mediaPlayer.setDataSource(url);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.toString());
                    e.printStackTrace();
                    return;
                }
            } else {
                return;
            }
            showLoading();
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once, and onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
            // Arrow images mark the ends: with 5 tracks, index 0 disables previous and index 4
            // disables next.
            if (currentIndex <= 0) {
                previousButton.setBackgroundResource(R.drawable.ebook_previous_button_unable);
            } else {
                previousButton.setBackgroundResource(R.drawable.ebook_previous_button);
            }
            if (currentIndex >= tracks.size() - 1) {
                nextButton.setBackgroundResource(R.drawable.ebook_next_button_unable);
            } else {
                nextButton.setBackgroundResource(R.drawable.ebook_next_button);
            }
        }
    }

    public void loadBook() {
        if (book != null && tracks != null && tracks.size() >= 1) {
            // Books that need purchase always start at track 0 with no seek; others restore the
            // saved track and position.
            if (book.getNeedPurchase().equals("y")) {
                currentIndex = 0;
                pendingSeek = false;
            } else {
                currentIndex = PreferenceStore.getInstance().getInt("lastOpenEBook" + book.getBookId());
                savedPosition = PreferenceStore.getInstance().getInt("lastOpenEBook" + book.getBookId() + "-" + currentIndex);
                if (savedPosition > 0) {
                    pendingSeek = true;
                }
            }
            updateTitle();
            loadCover();
            // The description page for the book is loaded into the WebView.
            webView.loadUrl("http://cdn.ebook.example/ebook/ok/" + book.getBookId() + "/desc.html");
            playCurrentTrack();
        }
    }

    private void updateTitle() {
        if (tracks != null && currentIndex >= 0 && currentIndex < tracks.size()) {
            EbookTrack track = tracks.get(currentIndex);
            if (track != null) {
                headTitle.setText(track.getTitle());
            }
        }
    }

    public void updateProgress() {
        if (mediaPlayer != null) {
            int position = mediaPlayer.getCurrentPosition();
            // The bar is updated only when the position does not exceed its max; 61500 ms is shown
            // as formatSeconds(61), since integer division drops the fraction.
            if (position <= trackSeekBar.getMax()) {
                trackSeekBar.setProgress(position);
                progressTextView.setText(TimeUtil.formatSeconds(position / 1000));
                durationTextView.setText(TimeUtil.formatSeconds(mediaPlayer.getDuration() / 1000));
            }
        }
    }

    private static class PlaybackHandler extends Handler {

        private final WeakReference<HomeEductionActivity> activityRef;

        public PlaybackHandler(HomeEductionActivity activity) {
            this.activityRef = new WeakReference<HomeEductionActivity>(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            System.out.println(msg);
            // Messages are ignored once the activity has been collected.
            if (activityRef.get() != null) {
                switch (msg.what) {
                    case MSG_EXIT:
                        activityRef.get().onBackPressed();
                        break;
                    case MSG_UPDATE_PROGRESS:
                        activityRef.get().updateProgress();
                        break;
                    case MSG_LOAD_TRACKS:
                        activityRef.get().loadBook();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private class ProgressTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread, so it only posts a message and leaves the view updates to
            // the main-thread handler.
            if (isPlaying && !isSeeking && !isReleased) {
                handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            }
        }
    }
}
