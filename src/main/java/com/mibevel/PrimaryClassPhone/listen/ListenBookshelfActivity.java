/*
 * Shows the listening bookshelf, a list of downloaded and server-side textbooks that always ends
 * with a "search books" entry, plus a bottom bar for the book the player service last played. A
 * popup with subject and term chips and a grade grid collects three query values, and
 * fetchBookshelf merges the server's results with the locally downloaded books into bookList.
 * bookList is shared by the adapter, the download start/stop methods and ListenDownloadReceiver,
 * which addresses books by their position in it. Player and download broadcasts arrive on
 * receivers registered in onResume and unregistered in onPause, and are turned into messages for
 * BookshelfHandler, which calls back into the activity. onResume also schedules a check that opens
 * the search popup when the shelf holds only the search entry.
 */
package com.mibevel.PrimaryClassPhone.listen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.listen.adapter.BookshelfAdapter;
import com.mibevel.PrimaryClassPhone.listen.adapter.CategoryAdapter;
import com.mibevel.PrimaryClassPhone.listen.download.DownloadController;
import com.mibevel.PrimaryClassPhone.listen.download.DownloadQueue;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.BitmapUtils;
import com.utils.DialogUtils;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.utils.ServiceUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;

import app.book.Book;
import app.book.BookDao;
import app.db2.Edition;
import app.downloads.DownloadDao;
import app.log.Log;
import request.BookListRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListenBookshelfActivity extends BaseActivity {

    /**
     * Downloaded books first, then network books, with the search entry appended last;
     * ListenDownloadReceiver and startDownloadAt/stopDownloadAt treat indices into this list as
     * view positions, so its order must match the adapter's rows.
     */
    private List<Book> bookList;
    private BookshelfAdapter bookAdapter;// 书架ListView的适配器

    /**
     * In each Edition here, the name is the query value stored in selectedGrade/Subject/Term and
     * the id is the label; addFilterChips shows the id as chip text.
     */
    private List<Edition> gradeItems; // 分级编辑数据容器
    private List<Edition> subjectItems;
    private List<Edition> termItems;

    private CategoryAdapter gradeAdapter;// 年级课本目录GridView

    private ImageView headLeftView;
    private ImageView headRightView;

    private PopupWindow searchPopup;  //课本查询编辑窗口
    private View popupContentView;

    private ViewGroup termContainer; // 学期标签容器
    private ViewGroup subjectContainer; // 科目标签容器
    private GridView gradeGridView;

    private ListView bookListView;   // 书架listView

    private ViewGroup bottomPlayerLayout; // 底部播放条
    private TextView playingTitleView; // 正在播放文案
    private ImageView playingCoverView; // 正在播放图片
    private Button playingButton;   // 播放控制按钮

    private Animation rotateAnimation; //播放封面转动动画
    private boolean resumed;   //Activity是否重新获得焦点上

    /**
     * Hold Edition names, for example "3" and "b"; they stay null until chosen, and
     * searchClickListener refuses to query until all three are set.
     */
    private String selectedGrade;
    private String selectedSubject;
    private String selectedTerm;

    // 固定逻辑值

    public static final String SEARCH_BOOK_LABEL = "查找课本";
    /**
     * Posts to the main thread's looper, so receiver callbacks and the network callback reach the
     * views through handleMessage.
     */
    private final Handler handler = new BookshelfHandler(this);
    /**
     * The message codes only need to be distinct from each other within BookshelfHandler's switch.
     */
    private final static int MSG_REFRESH_LIST = 500;
    private final static int MSG_DOWNLOAD_FINISHED = 501;

    private static final int MSG_SHOW_PLAYING = 601;
    private static final int MSG_SHOW_PAUSED = 602;
    private static final int MSG_UPDATE_PLAYER = 603;
    private static final int MSG_RESUME_ROTATE = 604;

    private static final int MSG_CHECK_STATE = 104;

    private PlayServiceCommandReceiver playerCommandReceiver; // 动态注册，接收播放通知
    /**
     * Shared by both register methods; each rebuilds it only when it creates its own receiver.
     */
    private IntentFilter receiverFilter;
    private ListenDownloadReceiver downloadReceiver;
    private DownloadController downloadManager;
    /**
     * Zero until computeDensity first runs; addFilterChips multiplies chip sizes by it.
     */
    private float screenScale;

    @Override
    protected void initViews() {

        headLeftView = (ImageView) findViewById(R.id.head_left);
        headRightView = (ImageView) findViewById(R.id.head_right);
        TextView title = (TextView) findViewById(R.id.head_title);
        bookListView = (ListView) findViewById(R.id.listView);

        bottomPlayerLayout = (ViewGroup)findViewById(R.id.bottomPlayerCom);
        playingTitleView = (TextView)findViewById(R.id.playingBookTextView);
        playingCoverView = (ImageView)findViewById(R.id.playingBookImageView);
        playingButton = (Button)findViewById(R.id.playingBookButton);

        title.setText("课本听力");
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void initData() {

        bookList = new ArrayList<>();
        downloadManager = new DownloadController(activity);
    }

    @Override
    protected void setupViews() {

        headRightView.setVisibility(View.VISIBLE);
        headRightView.setImageResource(R.drawable.title_btn_class);

        // Needs the list created in initData; the downloaded books are added before the search
        // entry so the entry stays last, and refreshBookList then binds the adapter.
        DownloadDao.fillDownloadedBooks(bookList);
        addSearchEntry();
        refreshBookList();
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.listen_bookshelf_activity);
    }

    @Override
    protected void setListeners() {
        headLeftView.setOnClickListener(this);
        headRightView.setOnClickListener(this);
        bottomPlayerLayout.setOnClickListener(this);
        playingButton.setOnClickListener(this);
    }

    private void stopPlayerService() {

        String serviceName = ListenPlayerService.class.getName();

        // Checked first because startService on a stopped service would start it just to deliver
        // the stop command.
        boolean isServiceRunning = ServiceUtils.isServiceRunning(activity, serviceName);
        if (isServiceRunning) {

            Intent it = new Intent(activity, ListenPlayerService.class);
            it.putExtra("cmd", ListenConstants.CMD_STOP);
            activity.startService(it);

            Log.info(tag, "从activity通知关闭播放器服务");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseLists();
    }

    /**
     * After this bookList is null, which refreshBookList and ListenDownloadReceiver check for, so
     * late callbacks return instead of touching a released list.
     */
    private void releaseLists() {
        if (bookList != null) {
            bookList.clear();
        }
        bookList = null;

        if (subjectItems != null) {
            subjectItems.clear();
        }
        subjectItems = null;

        if (gradeItems != null) {
            gradeItems.clear();
        }
        gradeItems = null;

        if (termItems != null) {
            termItems.clear();
        }
        termItems = null;

        searchPopup = null;
        downloadReceiver = null;
        downloadManager = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Cleanup runs 300 ms later on a new Handler bound to the calling thread's looper:
            // downloads are cancelled and released, the player service is stopped, then
            // onBackPressed is called.
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (downloadManager != null) {
                        downloadManager.cancelAll();
                        downloadManager.release();
                    }
                    stopPlayerService();
                    onBackPressed();
                }
            };
            handler.postDelayed(r, 300);
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Arms onPlayerResumed, which restores the playing look once when the next progress
        // broadcast arrives.
        resumed = true;
        updatePlayerBar();

        registerPlayerReceiver();
        registerDownloadReceiver();

        // Gives the first layout 400 ms before maybeShowSearch decides whether to open the search
        // popup.
        handler.sendEmptyMessageDelayed(MSG_CHECK_STATE, 400);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both receivers are nulled, so registerPlayerReceiver and registerDownloadReceiver create
        // fresh ones on the next onResume.
        if(playerCommandReceiver != null) {
            unregisterReceiver(playerCommandReceiver);
        }
        playerCommandReceiver = null;

        if(downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        downloadReceiver = null;

        // The popup (unless still showing, so that it is reused, not stacked over) and the grade
        // adapter are dropped, so the next showSearchPopup inflates a new popup and binds a new
        // adapter to its GridView. The selected grade, subject and term, and the grades' selected
        // flags, survive this. The rebuilt chips start unhighlighted.
        if (searchPopup != null && !searchPopup.isShowing()) {
            searchPopup = null;
        }
        gradeAdapter = null;
    }



    // 事件响应处理

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same cleanup as the back key but run immediately, without the 300 ms delay.
            case R.id.head_left:
                if (downloadManager != null) {
                    downloadManager.cancelAll();
                    downloadManager.release();
                }
                stopPlayerService();
                onBackPressed();
                break;
            case R.id.head_right:
                showSearchPopup();
                break;
            // restoreLastPlayed runs before the toggle command so the service acts on the
            // session's last book.
            case R.id.playingBookButton:
                ListenSession.getInstance().restoreLastPlayed();

                Intent it = new Intent(activity, ListenPlayerService.class);
                it.putExtra("cmd", ListenConstants.CMD_TOGGLE);
                activity.startService(it);
                break;
            // Tapping the bar outside its button opens the full player screen for the restored
            // book.
            case R.id.bottomPlayerCom:
                ListenSession.getInstance().restoreLastPlayed();
                startActivity(new Intent(activity, ListenPlayerActivity.class));
                break;
            default:
                break;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Single selection: every grade is cleared before the tapped one is marked, for
            // example tapping position 2 leaves only the "3" grade selected and stores "3".
            for (Edition item : gradeItems) {
                item.selected = false;
            }

            Edition edition = gradeItems.get(position);

            if (edition != null) {
                edition.selected = true;
                selectedGrade = edition.getName();
            }

            // Redraws the grid so the new selected flags show; refreshGradeList creates the
            // adapter if onPause dropped it.
            refreshGradeList();
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Any missing choice makes the button do nothing and leaves the popup open.
            if (StringUtils.isEmpty(selectedGrade) || StringUtils.isEmpty(selectedSubject) || StringUtils.isEmpty(selectedTerm)) {
                return;
            }

            // The popup is dismissed before the download check, so a blocked search still closes
            // it and leaves the shelf unchanged.
            searchPopup.dismiss();

            if (hasDownloadingBook()) {  // 如果有课本正在下载就不更新
                return;
            }

            fetchBookshelf();  //从服务器获取课本数据
        }
    };


    private View.OnClickListener chipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            TextView chip = (TextView) v;

            // Tags are set in addFilterChips as offset plus index: subjects use 100 and terms 200,
            // so a tag of 201 is term index 1 and stores "b".
            int tag = (Integer) chip.getTag();

            // Terms are tested first because their tags are also at least 100; this split holds
            // while each group has fewer than 100 chips.
            if (tag >= 200) {
                resetChipStyles(termContainer);
                highlightChip(chip);
                int pos = tag - 200;

                // The bounds check guards against a tag from a chip whose list has shrunk.
                if (pos < termItems.size()) {
                    Edition item = termItems.get(pos);
                    if (item != null) {
                        selectedTerm = item.getName();
                    }
                }
                return;
            }

            if (tag >= 100) {
                // Only this container's chips are reset, so a subject highlight does not clear the
                // term highlight.
                resetChipStyles(subjectContainer);
                highlightChip(chip);
                int pos = tag - 100;
                if (pos < subjectItems.size()) {
                    Edition item = subjectItems.get(pos);
                    if (item != null) {
                        selectedSubject = item.getName();
                    }
                }
            }

        }
    };

    // 类方法定义

    public void confirmRemoveBook(final Book book) {

        // The book currently held by ListenSession cannot be removed; the call returns without any
        // dialog.
        if(book.getBookId().equals(ListenSession.getInstance().bookId)) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage("是否移除此书？");
        dialog.setTitle("温馨提示");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog,
                    int which) {

                // Deletes the same book folder that prepareZipFile creates and hasLocalUnit reads,
                // then drops the book's download record.
                String listenPath = StorageUtils.getBaseDir() + File.separator + "listen";
                FileUtils.deleteRecursively(listenPath + File.separator + AppConstants.getSeparator() + book.getBookId());
                DownloadDao.deleteBook(book.getBookId());

                // Removing the object shifts the positions of every later book in bookList.
                bookList.remove(book);
                refreshBookList();
                GlobalToast.showMessage(activity, "已移除");
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog,
                    int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog1 = dialog.create();
        alertDialog1.show();

        DialogUtils.applyStyle(alertDialog1);
    }

    private void fetchBookshelf() {

        // Without a network the search silently does nothing and the shelf keeps its current
        // contents.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }

        String urls = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
        // A fresh random key per request is passed to getRequestParams to build the query
        // parameters.
        String randomKey = String.valueOf(new Random().nextLong());

        RequestParams params = MyApplication.getRequestParams(randomKey);

        BookListRequest b = new BookListRequest(
                urls,
                params,
                selectedGrade,
                selectedSubject,
                selectedTerm);

        HttpHelper.get(b.build(), tag, new ResponseCallback.StringCallback() {
            @Override
            public void onFailure(Call call, Exception e) {

                // When call.isCanceled() is true, the failure is not reported to the user.
                if (!call.isCanceled()) {
                    Log.error(tag, "获取用户课本数据失败");
                    GlobalToast.showMessage(activity, "查询失败");
                }
            }

            @Override
            public void onSuccess(String json, Call call) {


                // A cancelled call is ignored even when a body arrived.
                if (call.isCanceled()) {
                    return;
                }

                if (StringUtils.isEmpty(json)) {
                    return;
                }

                try {
                    JSONObject person = new JSONObject(json);
                    String code = person.getString("code");

                    // A code other than "200" or an empty bookList array returns before the shelf
                    // is cleared, so the old list, including its search entry, is kept.
                    if (code == null || !code.equals("200")) // 服务器没有返回值 或者返回值不等于200
                    {
                        return;
                    }

                    JSONArray array = person.getJSONArray("bookList"); // 需要知道服务器端固定的json格式

                    int netSize = array.length();
                    if (netSize < 1) {
                        GlobalToast.showMessage(activity, "没有找到相关课本");
                        return;
                    }

                    // Clearing the list and dropping the adapter makes refreshBookList bind a new
                    // BookshelfAdapter to the rebuilt list.
                    bookList.clear();
                    bookAdapter = null;

                    int localSize = 0;

                    // Downloaded books go in first, so locally stored copies come before
                    // server-only books.
                    List<Book> downloadedBooks = DownloadDao.getDownloadedBooks();
                    if (downloadedBooks != null && downloadedBooks.size() > 0) {
                        localSize = downloadedBooks.size();
                        bookList.addAll(downloadedBooks);
                    }

                    // A missing integer field makes getInt throw and ends the loop; books added
                    // before it stay, since the catch below lets the code after it run.
                    for (int i = 0; i < netSize; i++) {
                        final JSONObject bookJson = (JSONObject) array.get(i);
                        final Book book = new Book();

                        book.setBookId(bookJson.optString("bid"));
                        book.setCoverPicPath(bookJson.optString("bcover_url"));
                        book.setBookName(bookJson.optString("bname"));
                        book.setEditionId(bookJson.getInt("bedition_id"));
                        book.setSubjectId(bookJson.getInt("bsubject_id"));
                        book.setGradeId(bookJson.getInt("bgrade_id"));
                        book.setFreeFlag(bookJson.optString("free_flag"));
                        book.setType(bookJson.getInt("type"));
                        book.setDownloadUrl(bookJson.optString("bsource_url"));

                        // Every server book is saved through BookDao, including ones already
                        // downloaded, so BookDao.findBook can later resolve them.
                        BookDao.saveBook(book);

                        // A server book is skipped when a downloaded book has the same id; for
                        // example a downloaded "12" and server books "12" and "15" yield the rows
                        // 12, 15 and then the search entry.
                        boolean localized = false;
                        if (localSize > 0) {
                            for (int j = 0; j < localSize; j++) {
                                if (downloadedBooks.get(j).getBookId().equals(book.getBookId())) {
                                    localized = true;
                                    break;
                                }
                            }
                        }
                        if (!localized) {
                            bookList.add(book);
                        }

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Re-adds the search entry because the list was cleared above.
                addSearchEntry();
                refreshBookList();

            }
        });
    }


    /**
     * Shown while the player is paused or has failed; the cover stops rotating.
     */
    private void showPlayButton() {
        playingButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.audio_play_page_play));
        stopPlayButtonAnimation();
    }

    /**
     * Shown while the player is running; the pause icon and a rotating cover indicate playback.
     */
    private void showPauseButton() {
        playingButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.audio_play_page_pause));
        startRotateAnimation();
    }

    /**
     * Runs only once per onResume: the flag is set there, cleared here, and the receiver posts
     * this message only while it is set.
     */
    private void onPlayerResumed() {
        if(resumed) {
            resumed = false;
            playingButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.audio_play_page_pause));
            startRotateAnimation();
        }
    }

    private void startRotateAnimation() {

        // The rotation is loaded once and reused; the linear interpolator keeps the spin at a
        // constant speed.
        if(rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(this,R.anim.rotate_repeat); //this指定的是context
            LinearInterpolator lin = new LinearInterpolator();
            rotateAnimation.setInterpolator(lin);
        }

        playingCoverView.startAnimation(rotateAnimation);
    }

    private void stopPlayButtonAnimation() {
        playingCoverView.clearAnimation();
    }

    private void refreshPlayingBook() {

        // Refreshes the title and cover only; unlike updatePlayerBar it never changes the bar's
        // visibility.
        if(StringUtils.isNotEmpty(ListenSession.getInstance().bookId)) {
            Book b = BookDao.findBook(ListenSession.getInstance().bookId);

            if (b != null) {

                playingTitleView.setText(b.getBookName() + " " + ListenSession.getInstance().getUnitName());
                // Reads the round thumbnail that cacheCoverThumbnail writes when a download
                // finishes.
                String coverPic = StorageUtils.getBaseDir() + File.separator + "listen" + File.separator + AppConstants.getSeparator() + ListenSession.getInstance().bookId + File.separator + "thumbnail.png";
                Bitmap resource = BitmapUtils.decodeFile(coverPic, 0);
                playingCoverView.setImageBitmap(resource);
            }
        }
    }

    // 刷新分级课本
    private void refreshGradeList() {

        if (gradeItems == null) {
            return;
        }

        // The adapter is created on first use or after onPause nulls it, which binds it to the
        // GridView of a newly inflated popup.
        if (gradeAdapter == null) {
            gradeAdapter = new CategoryAdapter(gradeItems, this);
            gradeGridView.setAdapter(gradeAdapter);
        } else {
            gradeAdapter.notifyDataSetChanged();
        }
    }

    // 刷新网络课本.已下载课本.局部更新
    private void refreshBookList() {

        if (bookList == null) {
            return;
        }

        // The adapter holds bookList itself, so later list changes need only notifyDataSetChanged.
        if (bookAdapter == null) {
            bookAdapter = new BookshelfAdapter(bookList, this);
            bookListView.setAdapter(bookAdapter);
        } else {
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The entry is a Book with only its name set; onBookClicked recognises it by that name, so any
     * book whose name equals SEARCH_BOOK_LABEL is treated as this entry.
     */
    private void addSearchEntry() {
        Book searchTag = new Book();
        searchTag.setBookName(SEARCH_BOOK_LABEL);
        bookList.add(searchTag);
    }

    /**
     * A book counts as locally usable when its folder holds SndLesson/unit.xml, not merely when
     * the folder exists.
     */
    private boolean hasLocalUnit(Book book) {
        String lessonPath =  StorageUtils.getBaseDir() + File.separator + "listen" + File.separator + AppConstants.getSeparator() + book.getBookId() + File.separator + "SndLesson" + File.separator + "unit.xml";
        File lessonFolder = new File(lessonPath);
        return lessonFolder.exists();
    }

    /**
     * Only tag 2 counts here; queued books in other states do not block a search, and null queue
     * entries are skipped.
     */
    private boolean hasDownloadingBook() {

        List<Book> downloadQueue = DownloadQueue.getQueue();
        for (Book b : downloadQueue) {
            if (b != null && b.getDownloadTag() == 2) {
                return true;
            }
        }
        return false;
    }

    private void openBookContent(Book selectedBook) {

        // Passes the id and name under the keys "bookID" and "bookName".
        Intent intent = new Intent(activity, ListenBookContentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("bookID", selectedBook.getBookId());
        bundle.putString("bookName", selectedBook.getBookName());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * viewIdx must be a valid position in bookList; only an empty or null list is checked.
     */
    private void startDownloadAt(int viewIdx) {

        if (bookList == null || bookList.isEmpty()) {
            return;
        }

        Book b = bookList.get(viewIdx);

        // The tag is set before starting so the next refresh draws the book as downloading.
        b.setDownloadTag(2);
        downloadManager.startDownload(b);

        refreshBookList();
    }

    private void stopDownloadAt(int viewIdx) {

        if (bookList == null || bookList.isEmpty()) {
            return;
        }

        Book b = bookList.get(viewIdx);

        // Tag 4 is the state that onBookSelected answers by calling startDownloadAt again.
        b.setDownloadTag(4);
        downloadManager.pause(b);

        refreshBookList();
    }

    /**
     * Only three cases act: the search entry opens the popup, a downloaded book with its unit file
     * opens its content, and a book without a download URL shows a "not yet available" toast;
     * other books are left to onBookSelected.
     */
    public void onBookClicked(Book clickedBook) {

        if (clickedBook == null) {
            return;
        }

        if (clickedBook.getBookName().equals(SEARCH_BOOK_LABEL)) {
            showSearchPopup();
        } else if (clickedBook.getDownloadTag() == 1 && hasLocalUnit(clickedBook)) {
            openBookContent(clickedBook);
        } else if (StringUtils.isEmpty(clickedBook.getDownloadUrl())) { // 没有下载地址的课本尚未开通

            GlobalToast.showMessage(activity, "暂未开通，再等等吧！");
        }
    }

    /**
     * Picks the download action from the book's tag: a book with its unit file opens directly
     * whatever its tag; tag 2 or 3 pauses, tag 4 resumes, and any other tag hands the book to
     * downloadManager.prepare.
     */
    public void onBookSelected(Book selectedBook) {

        if (selectedBook == null) {
            return;
        }

        if (hasLocalUnit(selectedBook)) {
            openBookContent(selectedBook);
            return;
        }

        // Without a network the book is marked 4, so the next selection once online resumes it
        // through startDownloadAt.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            GlobalToast.showMessage(activity, "请连接网络");
            selectedBook.setDownloadTag(4);
            refreshBookList();
            return;
        }

        // Runs before every branch below so the book's zip path is set and its folder exists.
        prepareZipFile(selectedBook);

        // The book's sort index is used as its position in bookList, so it has to match that
        // position.
        if (selectedBook.getDownloadTag() == 2 || selectedBook.getDownloadTag() == 3) {
            stopDownloadAt(selectedBook.getSortIndex());
            return;
        }

        if (selectedBook.getDownloadTag() == 4) {
            startDownloadAt(selectedBook.getSortIndex());
            return;
        }
        downloadManager.prepare(selectedBook);
    }


    // UI绘制类

    // 查询条件容器
    private void initSubjects() {
        if (subjectItems == null) {
            subjectItems = new ArrayList<>();
            Edition edition = new Edition();
            // Name holds the value sent to the server and id the chip text, for example the first
            // chip shows 英语 and stores "3".
            edition.setName(String.valueOf(3));
            edition.setId("英语");
            subjectItems.add(edition);

            edition = new Edition();
            edition.setName(String.valueOf(8));
            edition.setId("语文");
            subjectItems.add(edition);
        }
    }

    // 存放年级界面条目的容器
    private void initGrades() {

        // Built once and kept until releaseLists, so the selected flags survive onPause dropping
        // the popup.
        if (gradeItems == null) {
            gradeItems = new ArrayList<>();
            Edition edition = new Edition();
            edition.setName("1");
            edition.setId("一年级");
            gradeItems.add(edition);

            edition = new Edition();
            edition.setName("2");
            edition.setId("二年级");
            gradeItems.add(edition);

            edition = new Edition();
            edition.setName("3");
            edition.setId("三年级");
            gradeItems.add(edition);

            edition = new Edition();
            edition.setName("4");
            edition.setId("四年级");
            gradeItems.add(edition);

            edition = new Edition();
            edition.setName("5");
            edition.setId("五年级");
            gradeItems.add(edition);

            edition = new Edition();
            edition.setName("6");
            edition.setId("六年级");
            gradeItems.add(edition);
        }
    }

    private void initTerms() {

        // Term values are "a" and "b", stored in selectedTerm when their chips are tapped.
        if (termItems == null) {
            termItems = new ArrayList<>();
            Edition edition = new Edition();
            edition.setName("a");
            edition.setId("上学期");
            termItems.add(edition);

            edition = new Edition();
            edition.setName("b");
            edition.setId("下学期");
            termItems.add(edition);
        }
    }

    // 显示课本搜索窗口
    private void showSearchPopup() {

        // Must run before the chips are built, because addFilterChips sizes them with screenScale.
        computeDensity();

        // A new popup is built only when none exists; onPause drops it when it is not showing, so
        // the next call inflates fresh views and reassigns the containers and grid.
        if (searchPopup == null) {

            popupContentView = LayoutInflater.from(this).inflate(R.layout.pop_listen_search, null, false);

            searchPopup = new PopupWindow(popupContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            searchPopup.setFocusable(true);
            // A transparent background together with setOutsideTouchable lets a tap outside the
            // popup dismiss it.
            searchPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
            searchPopup.setOutsideTouchable(true);
            searchPopup.setTouchable(true);
            searchPopup.setAnimationStyle(R.style.PopupAnimation);

            subjectContainer = (ViewGroup) popupContentView.findViewById(R.id.subjectView);
            gradeGridView = (GridView) popupContentView.findViewById(R.id.gradeGridView);
            termContainer = (ViewGroup) popupContentView.findViewById(R.id.termView);

            gradeGridView.setSelector(new ColorDrawable(0));
            gradeGridView.setOnItemClickListener(itemClickListener);

            Button startSearchButton = (Button) popupContentView.findViewById(R.id.startSearchButton);
            startSearchButton.setOnClickListener(searchClickListener);

            // The item lists are built only once, but the chips are recreated for each new popup,
            // so a rebuilt popup shows no highlighted chip even though the selections are still
            // set.
            initSubjects();
            addFilterChips(subjectItems, subjectContainer, 100);
            initTerms();
            addFilterChips(termItems, termContainer, 200);
            initGrades();
        }

        if (popupContentView == null || searchPopup == null) {
            return;
        }

        refreshGradeList();

        // Dims the activity window while the popup is up; the dismiss listener below restores
        // alpha 1.0 and clears the dim flag.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(params);

        searchPopup.showAtLocation(popupContentView, Gravity.BOTTOM, 0, 0);
        searchPopup.update();

        // Set again on every show, so each dismissal undoes the dimming applied by this call.
        searchPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.alpha = 1.0f;

                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                activity.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Adds one chip per Edition to vg, tagged offset plus its list index so chipClickListener can
     * map a tap back to the item.
     */
    private void addFilterChips(List<Edition> items, ViewGroup vg, final int offset) {

        int size = items.size();

        for (int i = 0; i < size; i++) {

            Edition edition = items.get(i);
            // A null item is skipped but its index is still consumed, so tags keep matching list
            // positions.
            if (edition == null) {
                continue;
            }

            TextView filterChip = new TextView(this);
            filterChip.setClickable(true);
            filterChip.setFocusable(true);
            filterChip.setOnClickListener(chipClickListener);
            // Sizes scale with scaledDensity: at 2.0 a chip is 200 by 80 pixels.
            int width = (int) (screenScale * 100.0f);
            int height = (int) (screenScale * 40.0f);
            filterChip.setWidth(width);
            filterChip.setHeight(height);

            filterChip.setTag(offset + i);

            filterChip.setGravity(Gravity.CENTER);
            filterChip.setTextColor(ContextCompat.getColor(activity, R.color.black));
            filterChip.setTextSize(15);
            filterChip.setText(edition.getId());
            // Each chip gets its own GradientDrawable, which resetChipStyles and highlightChip
            // later cast and change in place without affecting other chips.
            GradientDrawable bg = new GradientDrawable();

            styleChip(filterChip, bg);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(20);
            filterChip.setLayoutParams(params);

            vg.addView(filterChip);
        }
    }

    /**
     * The unselected look: a 1-pixel light grey border on a light grey fill with 10-pixel corners.
     */
    private void styleChip(TextView tv, GradientDrawable background) {

        background.setStroke(1, Color.parseColor("#e6e6e6"));
        background.setColor(Color.parseColor("#f5f5f5"));
        background.setCornerRadius(10);
        background.setShape(GradientDrawable.RECTANGLE); //矩形

        tv.setBackground(background);
    }

    /**
     * Only TextView children are restyled, and their backgrounds must be GradientDrawables as
     * addFilterChips sets them.
     */
    private void resetChipStyles(ViewGroup vg) {
        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = vg.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                GradientDrawable background = (GradientDrawable) tv.getBackground();
                styleChip(tv, background);
            }
        }
    }

    /**
     * The selected look differs from styleChip only by its 3-pixel blue border.
     */
    private void highlightChip(TextView tv) {
        GradientDrawable background = (GradientDrawable) tv.getBackground();
        background.setStroke(3, Color.parseColor("#0099ff"));
        background.setColor(Color.parseColor("#f5f5f5"));
        background.setCornerRadius(10);
        background.setShape(GradientDrawable.RECTANGLE); //矩形

        tv.setBackground(background);
    }

    /**
     * The density is computed once; a positive screenScale means it is already known.
     */
    private void computeDensity() {

        if (screenScale > 0) {
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // scaledDensity also includes the user's font scale, so chips grow with larger system
        // text.
        screenScale = dm.scaledDensity;
    }

    // 广播接收类

    // 注册广播的Activity在onPause是必须移除广播
    public class PlayServiceCommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Relays each player command as a handler message; an unknown or missing cmd, read as
            // 0, is ignored.
            if (intent == null) {
                return;
            }

            int cmd = intent.getIntExtra("cmd", 0);
            switch (cmd) {
                case ListenConstants.CMD_STARTED:
                    handler.sendEmptyMessage(MSG_SHOW_PLAYING);
                    break;
                // An error and a pause both show the play button and stop the cover rotation.
                case ListenConstants.CMD_ERROR:
                case ListenConstants.CMD_PAUSED:
                    handler.sendEmptyMessage(MSG_SHOW_PAUSED);
                    break;
                case ListenConstants.CMD_PREPARED:
                    handler.sendEmptyMessage(MSG_UPDATE_PLAYER);
                    break;

                // Progress broadcasts arrive repeatedly, but only the first one after onResume
                // reaches onPlayerResumed because of the resumed flag.
                case ListenConstants.CMD_PROGRESS:
                    if (resumed) {
                        handler.sendEmptyMessage(MSG_RESUME_ROTATE);
                    }
                    break;
                default:
                    break;
            }
        }
    }//播放器广播接收器

    public class ListenDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The position extra indexes bookList; a missing position reads as -1 and is ignored.
            int cmd = intent.getIntExtra("cmd", 0);
            int viewIdx = intent.getIntExtra("position", -1);

            if (bookList == null) {
                return;
            }

            if (viewIdx <= -1 || bookList.isEmpty()) {
                return;
            }

            // Positions past the end of the current list are dropped, for example after a new
            // search rebuilt a shorter shelf.
            if (bookList.size() <= viewIdx) {
                return;
            }

            Book targetBook = bookList.get(viewIdx);
            if (targetBook == null) {
                return;
            }

            switch (cmd) {
                // The command the code logs as download complete: the book is marked 1 and its id
                // and cover URL go to the handler, which refreshes the list and then caches the
                // thumbnail.
                case 1:

                    Log.info(tag, "下载完成");
                    targetBook.setDownloadTag(1);

                    Message message = Message.obtain();
                    HashMap<String,String> params = new HashMap<>();
                    params.put("id", targetBook.getBookId());
                    params.put("url", targetBook.getCoverPicPath());
                    message.obj = params;
                    message.what = MSG_DOWNLOAD_FINISHED;
                    handler.sendMessage(message);

                    break;
                // Download failure pauses the book and marks it 4, so selecting it again resumes
                // the download.
                case 6:
                    Log.error(tag, "下载失败");
                    downloadManager.pause(targetBook);
                    targetBook.setDownloadTag(4);
                    handler.sendEmptyMessage(MSG_REFRESH_LIST);

                    break;
                case 2:

                    int percent = intent.getIntExtra("percent", 0);

                    // The percentage is stored through setUnitId for the adapter to draw on the
                    // next refresh.
                    targetBook.setUnitId(percent);
                    targetBook.setDownloadTag(2);
                    handler.sendEmptyMessage(MSG_REFRESH_LIST);

                    break;
                case 5:

                    Log.info(tag, "解压中");
                    targetBook.setDownloadTag(5);
                    handler.sendEmptyMessage(MSG_REFRESH_LIST);

                    break;
                // Unpack failure marks the book 4 and removes its files through
                // downloadManager.deleteFiles.
                case 9:

                    Log.error(tag, "解压失败");
                    targetBook.setDownloadTag(4);
                    downloadManager.deleteFiles(targetBook);

                    handler.sendEmptyMessage(MSG_REFRESH_LIST);
                    break;
                // Marks every book in DownloadQueue as 4, then cancels all downloads.
                case 7:

                    resetDownloadingState();
                    downloadManager.cancelAll();

                    handler.sendEmptyMessage(MSG_REFRESH_LIST);

                    break;
                default:
                    break;
            }
        }
    }//下载器广播接收器


    // 静态内部类只持有Activity的弱引用，避免Handler导致Activity无法回收
    private static class BookshelfHandler extends Handler {

        /**
         * Messages posted after the activity is collected are dropped by the null check in
         * handleMessage.
         */
        private final WeakReference<ListenBookshelfActivity> activityRef;

        BookshelfHandler(ListenBookshelfActivity a) {
            this.activityRef = new WeakReference<>(a);
        }

        @Override
        public void handleMessage(Message msg) {

            // Each message code maps to one activity method, so new codes also need a case in the
            // switch below.
            if (activityRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case MSG_REFRESH_LIST:
                    activityRef.get().refreshBookList();
                    break;
                case MSG_DOWNLOAD_FINISHED:
                    activityRef.get().onDownloadFinished(msg.obj);
                    break;
                case MSG_SHOW_PAUSED:
                    activityRef.get().showPlayButton();
                    break;
                case MSG_SHOW_PLAYING:
                    activityRef.get().showPauseButton();
                    break;
                case MSG_UPDATE_PLAYER:
                    activityRef.get().refreshPlayingBook();
                    break;
                case MSG_RESUME_ROTATE:
                    activityRef.get().onPlayerResumed();
                    break;
                case MSG_CHECK_STATE:
                    activityRef.get().maybeShowSearch();
                    break;
                default:
                    break;
            }
        }
    }

    private void maybeShowSearch() {
        // A size under 2 means the shelf holds at most the search entry, which is the state of a
        // first visit with nothing downloaded; the check repeats after every onResume.
        if (bookList != null && bookList.size() < 2) {
            showSearchPopup(); // 首次打开
        }
    }

    private void onDownloadFinished(Object params) {

        refreshBookList();

        // The map comes from ListenDownloadReceiver with the keys "id" and "url".
        HashMap<String,String> m = (HashMap<String,String>)params;

        cacheCoverThumbnail(m.get("id"), m.get("url"));
    }

    /**
     * The bar starts hidden and is shown only when a book can be named: the session's current book
     * when it is known to BookDao, or else the last book id saved in AppConfig.
     */
    private void updatePlayerBar() {

        bottomPlayerLayout.setVisibility(View.GONE);

        if(StringUtils.isNotEmpty(ListenSession.getInstance().bookId)){

            Book b = BookDao.findBook(ListenSession.getInstance().bookId);
            if(b != null) {

                bottomPlayerLayout.setVisibility(View.VISIBLE);
                playingTitleView.setText(b.getBookName() + " " + ListenSession.getInstance().getUnitName());
                String coverPic = StorageUtils.getBaseDir()+ File.separator + "listen" + File.separator + AppConstants.getSeparator() + ListenSession.getInstance().bookId + File.separator + "thumbnail.png";
                Bitmap resource = BitmapUtils.decodeFile(coverPic, 0);
                playingCoverView.setImageBitmap(resource);
            }

        } else {

            // In this fallback the bar is shown even if BookDao has no such book, keeping whatever
            // title it had, and the cover is still read from the saved id's folder.
            String lastBookId = AppConfig.getInstance().getString("listen_last_bookid");
            if(StringUtils.isNotEmpty(lastBookId)) {

                bottomPlayerLayout.setVisibility(View.VISIBLE);
                String unitName = AppConfig.getInstance().getString("listen_last_unitname");
                Book b = BookDao.findBook(lastBookId);
                if(b != null) {
                    playingTitleView.setText(b.getBookName() + " " + unitName);
                }
                String coverPic = StorageUtils.getBaseDir()+ File.separator + "listen" + File.separator + AppConstants.getSeparator() + lastBookId + File.separator + "thumbnail.png";
                Bitmap resource = BitmapUtils.decodeFile(coverPic, 0);
                playingCoverView.setImageBitmap(resource);
            }

        }
    }

    /**
     * Records the local zip path in the book's version field and makes sure its folder exists;
     * URLs without ".zip", checked case-insensitively, leave the book unchanged.
     */
    private void prepareZipFile(Book book) {

        if (book == null) {
            return;
        }

        if (StringUtils.isNotEmpty(book.getDownloadUrl()) && book.getDownloadUrl().toLowerCase().contains(".zip")) {
            int startIdx = book.getDownloadUrl().lastIndexOf("/") + 1;
            String fileName = book.getDownloadUrl().substring(startIdx);

            String bookFolder = StorageUtils.getBaseDir() + File.separator + "listen" + File.separator + AppConstants.getSeparator() + book.getBookId();
            book.setVersion(bookFolder + File.separator + fileName);
            FileUtils.createDirectory(bookFolder); // 要保证zip存放的文件夹存在
        }
    }

    /**
     * Both an id and a cover URL are required; otherwise no thumbnail is written.
     */
    private void cacheCoverThumbnail(String bookID, String coverPicPath) {

        if(StringUtils.isEmpty(bookID) || StringUtils.isEmpty(coverPicPath)) {
            return;
        }

        // loadImageSync blocks until the image is loaded; a null result leaves any existing
        // thumbnail as it is.
        Bitmap bm = ImageLoader.getInstance().loadImageSync(coverPicPath);
        if (bm == null) {
            return;
        }
        // The cover is cropped to a square and then made round before being saved as the
        // thumbnail.png read by the player bar.
        Bitmap originThumbnail = BitmapUtils.cropToSquare(bm);
        Bitmap roundThumbnail = BitmapUtils.toRoundBitmap(originThumbnail);

        String thumbnailPath = StorageUtils.getBaseDir()+ File.separator + "listen" + File.separator + AppConstants.getSeparator() + bookID + File.separator + "thumbnail.png";
        BitmapUtils.saveAsPng(roundThumbnail, thumbnailPath, 100);

        // The two intermediate bitmaps are recycled after saving; the round bitmap is not recycled
        // here.
        if(!originThumbnail.isRecycled()) {
            originThumbnail.recycle();
        }

        if(!bm.isRecycled()) {
            bm.recycle();
        }
    }

    /**
     * For each book in DownloadQueue, the first bookList entry with the same id is marked 4; any
     * exception is only printed.
     */
    private void resetDownloadingState() {

        if(downloadManager == null) {
            return;
        }

        if(bookList == null) {
            return;
        }

        try {
            List<Book> queue = DownloadQueue.getQueue();
            // The emptiness check inside the loop stops work if bookList is cleared while the
            // queue is walked.
            for (Book downloadBook : queue) {
                if(bookList == null || bookList.isEmpty()) {
                    return;
                }
                for (Book bk : bookList) {
                    if (downloadBook.getBookId().equals(bk.getBookId())) {
                        bk.setDownloadTag(4);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registration happens on every onResume; onPause nulls the receiver, so a new one and a new
     * filter are created each time.
     */
    private void registerPlayerReceiver() {

        if (playerCommandReceiver == null) {
            playerCommandReceiver = new PlayServiceCommandReceiver();

            receiverFilter = new IntentFilter();
            receiverFilter.addAction("listen.playUpdate");
        }

        try {
            // Passing the permission string means only senders that hold that permission can
            // deliver to this receiver.
            registerReceiver(playerCommandReceiver, receiverFilter, "primaryclass.permission.privatepermission", null);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the shared receiverFilter with a download-only filter when it creates its receiver;
     * the player receiver has already been registered with its own filter by then.
     */
    private void registerDownloadReceiver() {

        if (downloadReceiver == null) {
            downloadReceiver = new ListenDownloadReceiver();

            receiverFilter = new IntentFilter();
            receiverFilter.addAction("listen.downloadUpdate");
        }

        try {
            registerReceiver(downloadReceiver, receiverFilter, "primaryclass.permission.privatepermission", null);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

}
