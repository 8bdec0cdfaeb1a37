/*
 * Shows one downloaded listening book as a lessons tab and a words tab, whose unit names are
 * parsed from unit.xml files under the book's directory; tapping a unit stores the book, list kind
 * and index in the shared ListenSession and opens ListenPlayerActivity. A bottom bar shows the
 * session's book, or the last one saved in AppConfig, and toggles playback through
 * ListenPlayerService. While in the foreground, a broadcast receiver turns the service's status
 * commands into Handler messages that swap the play/pause icon, spin the thumbnail and refresh the
 * title. readArguments must run before initPaths and initView, which read bookId and bookName.
 */
package com.mibevel.PrimaryClassPhone.listen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.book.Book;
import app.book.BookDao;
import app.log.Log;
import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.listen.adapter.BookContentAdapter;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.utils.BitmapUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class ListenBookContentActivity extends BaseActivity implements TabHost.OnTabChangeListener {

    /**
     * Tab tags identify the tabs in onTabChanged; switching to the word tag triggers loading the
     * word list.
     */
    private static final String TAB_TAG_LESSON = "lesson";
    private static final String TAB_TAG_WORD = "word";

    /**
     * MSG_SHOW_PLAY is sent when playback has started and therefore shows the pause button;
     * MSG_SHOW_PAUSE does the reverse.
     */
    private static final int MSG_SHOW_PLAY = 601;
    private static final int MSG_SHOW_PAUSE = 602;
    private static final int MSG_PLAY_UPDATE = 603;
    private static final int MSG_RESUME_PLAYING = 604;

    // UI 控件
    private ImageView headLeftImage;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private ListView  lessonListView, wordListView;

    // data
    private String bookId;
    private String bookName;
    /**
     * Root folder of this book's files, built by initPaths; the two unit.xml files sit in its
     * SndLesson and SndWord subfolders.
     */
    private String bookDirectory;
    /**
     * Unit names in the same order as the list rows, so a click's index is used directly;
     * wordUnits stays null until the word tab is first opened.
     */
    private List<String> lessonUnits, wordUnits;
    private PlayServiceCommandReceiver playServiceReceiver;
    /**
     * Created together with the receiver the first time it is registered, then kept for later
     * registrations.
     */
    private IntentFilter receiverFilter;

    // 播放条
    private ViewGroup bottomPlayerLayout;
    private ImageView playingBookImage;
    private TextView playingBookTitle;
    private Button playingBookButton;

    private Animation rotateAnimation;

    /**
     * Set on every onResume and cleared by resumeRotationIfPaused, so only the first progress
     * broadcast after resuming restores the playing look.
     */
    private boolean isResumed;

    /**
     * The handler holds the activity only weakly, so queued messages do not keep a finished
     * activity alive; messages that arrive after it has been collected are dropped.
     */
    private final Handler handler = new ActivityHandler(this);
    private static class ActivityHandler extends Handler {
        private final WeakReference<ListenBookContentActivity> activityRef;
        
        ActivityHandler(ListenBookContentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            ListenBookContentActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            
            switch (msg.what) {
                case MSG_SHOW_PLAY:
                    activity.showPauseButton();
                    break;
                case MSG_SHOW_PAUSE:
                    activity.showPlayButton();
                    break;
                case MSG_PLAY_UPDATE:
                    activity.refreshPlayingBookInfo();
                    break;
                case MSG_RESUME_PLAYING:
                    activity.resumeRotationIfPaused();
                    break;
            }
        }
    }


    /**
     * Needs bookName from readArguments for the title; the right header icon is hidden on this
     * screen.
     */
    @Override
    protected void initView() {
        headLeftImage = (ImageView) findViewById(R.id.head_left);
        ImageView head_right = (ImageView) findViewById(R.id.head_right);
        head_right.setVisibility(View.GONE);
        TextView head_title = (TextView) findViewById(R.id.head_title);
        head_title.setText(bookName);

        tabHost = findViewById(android.R.id.tabhost);
        tabWidget = findViewById(android.R.id.tabs);
        // setup() must run before initData adds tabs, because this TabHost is found by id rather
        // than hosted by a TabActivity.
        tabHost.setup();

        tabWidget.setDividerDrawable(null);
        tabWidget.setBackgroundColor(Color.WHITE);

        lessonListView = (ListView) findViewById(R.id.lessonListView);
        wordListView = (ListView) findViewById(R.id.wordListView);

        bottomPlayerLayout = (ViewGroup) findViewById(R.id.bottomPlayerCom);

        playingBookTitle = (TextView)findViewById(R.id.playingBookTextView);
        playingBookImage = (ImageView) findViewById(R.id.playingBookImageView);
        playingBookButton = (Button) findViewById(R.id.playingBookButton);

    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        // A saved state takes precedence over the launching intent, so the book survives the
        // activity being recreated; the keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            bookId = savedInstanceState.getString("bookID");
            bookName = savedInstanceState.getString("bookName");
        } else {
            bookId = getIntent().getStringExtra("bookID");
            bookName = getIntent().getStringExtra("bookName");
        }
    }

    @Override
    protected void initPaths() {
        // The path is root, then listen, then the separator value directly followed by bookId,
        // with no File.separator between those two.
        bookDirectory = StorageUtils.getRootPath() + File.separator + "listen" + File.separator + AppConstants.getSeparator() + bookId;
    }

    @Override
    protected void initData() {

        LayoutInflater inflater1 = this.activity.getLayoutInflater();
        View lessonTabViewlayout = inflater1.inflate(R.layout.dub_tabhost_tag, null);
        TextView tv01 = (TextView) lessonTabViewlayout.findViewById(R.id.tab_lable);
        tv01.setText("课文");

        View wordTabViewlayout = inflater1.inflate(R.layout.dub_tabhost_tag, null);
        TextView tv02 = (TextView) wordTabViewlayout.findViewById(R.id.tab_lable);
        tv02.setText("单词");

        // Each tab's content is one of the two ListViews already in the layout; the indicator is
        // an inflated label so styleTabs can find its tab_lable view.
        tabHost.addTab(tabHost.newTabSpec(TAB_TAG_LESSON).setIndicator(lessonTabViewlayout).setContent(R.id.lessonListView));
        tabHost.addTab(tabHost.newTabSpec(TAB_TAG_WORD).setIndicator(wordTabViewlayout).setContent(R.id.wordListView));

        tabHost.setCurrentTab(0);

        tabHost.setOnTabChangedListener(this);
        styleTabs(tabHost);

        String wordIndexFile = bookDirectory + File.separator + "SndWord" + File.separator + "unit.xml";
        // Without a word index file the tab strip is hidden, leaving only the lesson list
        // reachable.
        if (!(new File(wordIndexFile).exists())) {
            tabWidget.setVisibility(View.GONE);
        }
        loadLessonUnits();
        setupLessonList();
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.listen_book_content_activity);
    }

    @Override
    protected void bindListeners() {
        headLeftImage.setOnClickListener(this);

        lessonListView.setOnItemClickListener(lessonItemClickListener);
        wordListView.setOnItemClickListener(wordItemClickListener);

        bottomPlayerLayout.setOnClickListener(this);
        playingBookButton.setOnClickListener(this);
    }

    private AdapterView.OnItemClickListener lessonItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long l) {
            // Playback needs the app to be initialized; otherwise a toast asks the user to log in
            // from the parent centre and nothing starts.
            if (MyApplication.isInitialized == false) {
                GlobalToast.showMessage(activity, "请在家长中心登录");
                return;
            }
            String unitName = lessonUnits.get(itemIndex);
            if (StringUtils.isNotEmpty(unitName)) {
                String bookId = ListenBookContentActivity.this.bookId;
                ListenSession data = ListenSession.getInstance();
                // The third argument is 0 for the lesson list and 1 for the word list; the index
                // is the unit's position in that list.
                data.setBook(bookId, unitName, 0, itemIndex);
                Intent intent1 = new Intent(activity, ListenPlayerActivity.class);
                startActivity(intent1);
            }
        }
    };

    /**
     * Same as the lesson listener, but reads wordUnits and passes 1 as the list kind.
     */
    private AdapterView.OnItemClickListener wordItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long l) {
            if (MyApplication.isInitialized == false) {
                GlobalToast.showMessage(activity, "请在家长中心登录");
                return;
            }
            String unitName = wordUnits.get(itemIndex);
            if (StringUtils.isNotEmpty(unitName)) {
                String bookId = ListenBookContentActivity.this.bookId;
                ListenSession data = ListenSession.getInstance();
                data.setBook(bookId, unitName, 1, itemIndex);
                Intent intent1 = new Intent(activity, ListenPlayerActivity.class);
                startActivity(intent1);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Tapping the bar opens the player screen, while the button only sends CMD_TOGGLE to the
        // service and stays here; both first ask the session to restore the last played book.
        int vid = v.getId();
        if (vid == R.id.head_left) {
            onBackPressed();
        } else if (vid == R.id.bottomPlayerCom) {
            ListenSession data = ListenSession.getInstance();
            data.restoreLastPlayed();
            Intent intent = new Intent(activity, ListenPlayerActivity.class);
            startActivity(intent);
        } else if (vid == R.id.playingBookButton) {
            ListenSession data = ListenSession.getInstance();
            data.restoreLastPlayed();
            Intent intent = new Intent(activity, ListenPlayerService.class);
            intent.putExtra("cmd", ListenConstants.CMD_TOGGLE);
            activity.startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lessonUnits != null) {
            lessonUnits.clear();
        }
        lessonUnits = null;

        if (wordUnits != null) {
            wordUnits.clear();
        }
        wordUnits = null;

        Log.info(tag, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();

        // The receiver is registered in onResume and removed here, so status broadcasts are
        // handled only while the activity is in the foreground; nulling it makes
        // registerPlayReceiver build a new one next time.
        stopThumbnailRotation();
        if (playServiceReceiver != null) {
            unregisterReceiver(playServiceReceiver);
        }
        playServiceReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts sent while paused were not received, so this flag lets the next progress
        // broadcast bring the play state back in sync.
        isResumed = true;
        // 加载下面正在播放
        refreshBottomPlayer();
        registerPlayReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putSerializable with a String value is read back by getString in readArguments.
        outState.putSerializable("bookID", bookId);
        outState.putSerializable("bookName", bookName);
    }

    @Override
    public void onTabChanged(String tabId) {
        tabHost.setCurrentTabByTag(tabId);
        styleTabs(tabHost);

        // Word units are loaded on the first switch to the word tab; later switches reuse the
        // parsed list but set a new adapter each time.
        if (tabId.equals(TAB_TAG_WORD)) {
            loadWordUnits();
            setupWordList();
        }
    }

    /**
     * Called at start and after every tab change to repaint all indicators: the current tab gets
     * the selected background and text colour, the others a grey label.
     */
    private void styleTabs(TabHost tabHost) {
        // 设置 tag 的背景和 Label 的颜色
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            // 获取每个tabItem
            View view = tabHost.getTabWidget().getChildAt(i);
            // 获取tabItem的lable
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.tab_lable);
            tv.setTextSize(14);
            boolean onSelect = tabHost.getCurrentTab() == i;
            if (onSelect) {
                view.setBackground(ContextCompat.getDrawable(activity, R.drawable.dub_tabhost_tag_bg_selected));
                tv.setTextColor(ContextCompat.getColor(activity, R.color.main_tab_text_selected));
            } else {
                view.setBackground(ContextCompat.getDrawable(activity, R.drawable.dub_tabhost_tag_bg_unselected));
                tv.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
            }
        }
    }

    private void loadLessonUnits() {
        String filePath = bookDirectory + File.separator + "SndLesson" + File.separator + "unit.xml";
        File file = new File(filePath);
        if (file.exists()) {
            // If the file is missing, lessonUnits stays null and setupLessonList leaves the list
            // empty.
            lessonUnits = BookFileReader.parseItemTexts(filePath);
        }
    }

    private void setupLessonList() {
        if (lessonUnits == null || lessonUnits.size() <= 0) {
            return;
        }
        BookContentAdapter adapter = new BookContentAdapter(this.activity, lessonUnits);
        lessonListView.setAdapter(adapter);
    }

    private void loadWordUnits() {
        // Parsed at most once per activity instance; a missing file leaves wordUnits null, so the
        // next switch to the word tab checks again.
        if (wordUnits != null) {
            return;
        }
        String wordFile = bookDirectory + File.separator + "SndWord" + File.separator + "unit.xml";
        File wordFile1 = new File(wordFile);
        if (wordFile1.exists() == false) {
            return;
        }
        if (wordUnits == null) {
            wordUnits = BookFileReader.parseItemTexts(wordFile);
        }
    }
    private void setupWordList() {
        if (wordUnits == null || wordUnits.size() <= 0) {
            return;
        }

        BookContentAdapter adapter = new BookContentAdapter(this.activity, wordUnits);
        wordListView.setAdapter(adapter);
    }

    /**
     * The bar is hidden first and shown only when there is something to show. With a session book,
     * it appears only if BookDao finds that book. Otherwise it falls back to the book id and unit
     * name saved in AppConfig and shows the bar even when that lookup fails, in which case the
     * title keeps its previous text.
     */
    private void refreshBottomPlayer() {
        bottomPlayerLayout.setVisibility(View.GONE);
        ListenSession data = ListenSession.getInstance();
        String bookId1 = data.bookId;
        if (StringUtils.isNotEmpty(bookId1)) {
            Book book = BookDao.findBook(bookId1);
            if (book  != null) {
                bottomPlayerLayout.setVisibility(View.VISIBLE);
                String unitNname = data.getUnitName();
                playingBookTitle.setText(book.getBookName() + " " + unitNname);
                // The thumbnail path matches bookDirectory's layout for that book id, plus
                // thumbnail.png.
                String bookIcon = StorageUtils.getRootPath() + File.separator + "listen"
                        + File.separator + AppConstants.getSeparator() + bookId1 + File.separator + "thumbnail.png";
                Bitmap bitmap = BitmapUtils.decodeFile(bookIcon, 0);
                playingBookImage.setImageBitmap(bitmap);
            }
                
        } else {
            String lastBookId = AppConfig.getInstance().getString("listen_last_bookid");
            if (StringUtils.isNotEmpty(lastBookId)) {
                bottomPlayerLayout.setVisibility(View.VISIBLE);
                String unitName = AppConfig.getInstance().getString("listen_last_unitname");
                // 提取书籍的名字
                Book book = BookDao.findBook(lastBookId);
                if (book  != null) {
                    playingBookTitle.setText(book.getBookName() + " " + unitName);
                }

                String bookIcon = StorageUtils.getRootPath() + File.separator + "listen"
                        + File.separator + AppConstants.getSeparator() + lastBookId + File.separator + "thumbnail.png";
                Bitmap bitmap = BitmapUtils.decodeFile(bookIcon, 0);
                playingBookImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Runs on CMD_PREPARED to show the unit now loaded; unlike refreshBottomPlayer it leaves the
     * bar's visibility alone and does nothing without a session book.
     */
    private void refreshPlayingBookInfo() {
        ListenSession data = ListenSession.getInstance();

        String bookId1 = data.bookId;
        if (StringUtils.isNotEmpty(bookId1)) {
            Book book = BookDao.findBook(bookId1);
            if (book == null) {
                return;
            }
            String unitName = data.getUnitName();
            playingBookTitle.setText(book.getBookName() + " " + unitName);

            String bookIcon = StorageUtils.getRootPath() + File.separator + "listen"
                    + File.separator + AppConstants.getSeparator() + bookId1 + File.separator + "thumbnail.png";
            Bitmap bitmap = BitmapUtils.decodeFile(bookIcon, 0);
            playingBookImage.setImageBitmap(bitmap);
        }
    }


    private void startThumbnailRotation() {
        if (rotateAnimation == null) {
            // Loaded once and reused; the linear interpolator keeps the spin at a steady speed
            // instead of easing in and out on each repeat.
            rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
            LinearInterpolator interpolator = new LinearInterpolator();
            rotateAnimation.setInterpolator(interpolator);
        }
        playingBookImage.startAnimation(rotateAnimation);
    }

    private void stopThumbnailRotation() {
        playingBookImage.clearAnimation();
    }

    /**
     * Shows the play icon and stops the spin once the player reports it is paused or has failed.
     */
    private void showPlayButton() {
        Drawable drawable1 = ContextCompat.getDrawable(activity, R.drawable.audio_play_page_play);
        playingBookButton.setBackground(drawable1);
        stopThumbnailRotation();
    }

    private void showPauseButton() {
        Drawable drawable1 = ContextCompat.getDrawable(activity, R.drawable.audio_play_page_pause);
        playingBookButton.setBackground(drawable1);
        startThumbnailRotation();
    }

    /**
     * Runs at most once per resume: a progress broadcast shows playback is running, so the pause
     * icon and the spin are restored even though the start broadcast came while the receiver was
     * unregistered.
     */
    private void resumeRotationIfPaused() {
        if (isResumed) {
            isResumed = false;
            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.audio_play_page_pause);
            playingBookButton.setBackground(drawable);
            startThumbnailRotation();
        }
    }

    private void registerPlayReceiver() {
        if (playServiceReceiver == null) {
            playServiceReceiver = new PlayServiceCommandReceiver();
            receiverFilter = new IntentFilter();
            receiverFilter.addAction("listen.playUpdate");
        }
        try {
            // Only senders holding the named permission can reach this receiver; an
            // IllegalArgumentException is printed instead of ending onResume.
            registerReceiver(playServiceReceiver, receiverFilter, "primaryclass.permission.privatepermission", null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public class PlayServiceCommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
                
            // STARTED sets the playing look, while ERROR and PAUSED set the stopped look. PREPARED
            // and PROGRESS post their own message and return early, and any other value is
            // ignored.
            int action = intent.getIntExtra("cmd", 0);
            boolean isPlaying = false;
            switch (action) {
                case ListenConstants.CMD_STARTED:
                    isPlaying = true;
                    break;
                case ListenConstants.CMD_ERROR:
                case ListenConstants.CMD_PAUSED:
                    isPlaying = false;
                    break;
                case ListenConstants.CMD_PREPARED:
                    handler.sendEmptyMessage(MSG_PLAY_UPDATE);
                    return;
                case ListenConstants.CMD_PROGRESS:
                    // Progress matters only right after a resume; otherwise every tick would
                    // restart the thumbnail animation.
                    if (isResumed) {
                        handler.sendEmptyMessage(MSG_RESUME_PLAYING);
                    }
                    return;
                default:
                    return;
            }
                
            // View updates are posted to the handler and done in handleMessage rather than here.
            if (isPlaying) {
                handler.sendEmptyMessage(MSG_SHOW_PLAY);
            } else {
                handler.sendEmptyMessage(MSG_SHOW_PAUSE);
            }
        }
    }
		
}
