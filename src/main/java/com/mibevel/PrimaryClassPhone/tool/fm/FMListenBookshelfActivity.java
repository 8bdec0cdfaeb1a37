/*
 * Shows the signed-in user's shelf of listening books with a search row appended last, and a
 * bottom bar for the book the player is on. Tapping a book opens its content screen. Tapping the
 * search row or the header's right button opens a category popup; choosing a category and pressing
 * search fetches that category's books and merges them after the shelf. The category list comes
 * from the server on first use and is cached in the field categories. A receiver is registered in
 * onResume and unregistered in onPause; it turns player-service broadcasts into handler messages
 * that swap the play button icon and start or stop the cover rotation. When the list holds only
 * the search row, onResume opens the category popup after a short delay.
 */
package com.mibevel.PrimaryClassPhone.tool.fm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.tool.fm.adapter.FMBookshelfAdapter;
import com.mibevel.PrimaryClassPhone.tool.fm.adapter.FMCategoryAdapter;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.DialogUtils;
import com.utils.BitmapUtils;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.utils.ServiceUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;
import app.fm.FmClassListRequest;
import app.fm.FmListRequest;
import app.db2.Edition;
import app.listen.db.ListenBook;
import app.listen.db.ListenBookDao;
import app.listen.db.UserListenBookDao;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen flow: initData creates bookList, loadData fills it, and the adapter is rebuilt from that
 * same list whenever its contents change.
 */
public class FMListenBookshelfActivity extends BaseActivity {

    private ImageView headLeft;
    private ImageView headRight;
    private ListView bookListView;
    private List<ListenBook> bookList;

    private GridView categoryGrid;
    private List<Edition> categories;
    /**
     * Id of the category chosen in the popup grid, sent with the book-list request; it is not
     * cleared after a search, so it stays selected.
     */
    private String selectedBookId;
    private PopupWindow categoryPopup;
    private View categoryPopupView;

    /**
     * Zero or below means not yet measured; computeScreenDensity fills it once and reuses it.
     */
    private float screenDensity;
    private ViewGroup bottomPlayerView;
    private TextView playingBookText;
    private ImageView playingBookImage;
    private Button playingBookButton;

    private PlayServiceCommandReceiver playServiceReceiver;
    private Animation thumbAnimation;
    /**
     * Set in each onResume and cleared by the first MSG_RESUME after it, so the pause icon and
     * rotation are restored only once per resume.
     */
    private boolean isResumed;
    /**
     * Name of the book in the bottom bar, passed to the player screen; it stays null until a
     * cached ListenBook is found for the playing id.
     */
    private String playingBookName;
    /**
     * Guards against two category requests at once; showCategoryPopup also refuses to open while
     * it is true.
     */
    private boolean isLoadingCategories;

    /**
     * Message codes handled by BookshelfHandler; the receiver and onResume post them.
     */
    private static final int MSG_CHECK_BOOKS = 104;
    private static final int MSG_REFRESH_LIST = 500;
    private static final int MSG_PAUSE = 601;
    private static final int MSG_PLAY = 602;
    private static final int MSG_REFRESH_PLAYING = 603;
    private static final int MSG_RESUME = 604;
    private FMCategoryAdapter categoryAdapter;

    /**
     * Row name that marks the search entry; onBookSelected and searchBooks find that row by
     * comparing bookName with this value.
     */
    public static final String SEARCH_BOOK_LABEL="查找课本";

    /**
     * Holds the activity only weakly, so a delayed message such as the 400 ms shelf check does not
     * keep a finished activity alive. Once the activity is collected, messages are dropped.
     */
    private static class BookshelfHandler extends Handler {
        private final WeakReference<FMListenBookshelfActivity> activityRef;

        BookshelfHandler(FMListenBookshelfActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_CHECK_BOOKS:
                    activityRef.get().checkBooks();
                    break;
                case MSG_REFRESH_LIST:
                    activityRef.get().refreshBookList();
                    break;
                case MSG_PAUSE:
                    activityRef.get().showPausedState();
                    break;
                case MSG_PLAY:
                    activityRef.get().showPlayingState();
                    break;
                case MSG_REFRESH_PLAYING:
                    activityRef.get().refreshPlayingBook();
                    break;
                case MSG_RESUME:
                    activityRef.get().resumePlayingState();
                    break;
                default:
                    break;
            }
        }
    }

    private final Handler handler = new BookshelfHandler(FMListenBookshelfActivity.this);

    /**
     * Appends a ListenBook with only its name set, so the search row always sits after the real
     * books.
     */
    private void addSearchEntry() {
        ListenBook searchItem = new ListenBook();
        searchItem.bookName = SEARCH_BOOK_LABEL;
        bookList.add(searchItem);
    }

    /**
     * Appends the user's stored books to bookList and also returns them (possibly null), so
     * searchBooks can tell which search results are already on the shelf.
     */
    private List<ListenBook> loadShelfBooks() {
        String userId = AppConfig.getInstance().getString("uid");
        List<ListenBook> shelfBooks = UserListenBookDao.queryUserBooks(userId);
        if (shelfBooks != null && shelfBooks.size() > 0) {
            bookList.addAll(shelfBooks);
        }
        return shelfBooks;
    }

    /**
     * A size below 2 means the list holds only the search row: loadData adds shelf books and then
     * one search entry. For example, with an empty shelf the size is 1 and the category popup
     * opens.
     */
    private void checkBooks() {
        if (bookList != null && bookList.size() < 2) {
            showCategories();
        }
    }

    /**
     * Creates the cache list if needed. When it is empty, fetchCategories runs and opens the popup
     * itself on success; otherwise the cached categories are shown straight away.
     */
    private void showCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        if (categories.size() < 1) {
            fetchCategories();
        } else {
            showCategoryPopup();
        }
    }

    /**
     * The bar is hidden first and shown only if a book id is found, either from
     * FMListenPlayManager or from the last id saved in AppConfig. The text is the book name joined
     * directly to the audio name and is set only when ListenBookDao has the book. The cover image
     * is loaded from that book's thumbnail.png.
     */
    private void updatePlayingBar() {
        FMListenBookshelfActivity activity = FMListenBookshelfActivity.this;
        activity.bottomPlayerView.setVisibility(View.GONE);
        String playingId = FMListenPlayManager.getInstance().bookId;
        String playingName = FMListenPlayManager.getInstance().audioName;
        if (StringUtils.isEmpty(playingId)) {
            playingId = AppConfig.getInstance().getString("fm_listen_last_bookid");
        }
        if (StringUtils.isNotEmpty(playingId)) {
            if (StringUtils.isEmpty(playingName)) {
                playingName = AppConfig.getInstance().getString("fm_listen_last_audioname");
            }
            activity.bottomPlayerView.setVisibility(View.VISIBLE);
            ListenBook cachedBook = ListenBookDao.queryBook(playingId);
            if (cachedBook != null) {
                activity.playingBookName = cachedBook.bookName;
                activity.playingBookText.setText(cachedBook.bookName + playingName);
            }
            // The book's folder is the storage root, then "fm", then AppConstants.getSeparator(),
            // then the book id. showRemoveDialog deletes this same folder.
            String thumbPath = StorageUtils.getRootPath() + File.separator + "fm" + File.separator + AppConstants.getSeparator() + playingId + File.separator + "thumbnail.png";
            Bitmap playingThumb = BitmapUtils.decodeFile(thumbPath, 0);
            activity.playingBookImage.setImageBitmap(playingThumb);
        }
    }

    private void computeScreenDensity() {
        if (screenDensity <= 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // scaledDensity includes the user's font scale, unlike plain density.
            screenDensity = metrics.scaledDensity;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void stopThumbAnimation() {
        playingBookImage.clearAnimation();
    }

    /**
     * Listens for "fm.listen.playUpdate" broadcasts, delivered only from senders holding the named
     * permission. An IllegalArgumentException from registering is printed and the screen carries
     * on without updates.
     */
    private void registerPlayReceiver() {
        playServiceReceiver = new PlayServiceCommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("fm.listen.playUpdate");
        try {
            registerReceiver(playServiceReceiver, filter, "primaryclass.permission.privatepermission",
                    null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // 资源清退
    private void clearData() {
        if (bookList != null) {
            bookList.clear();
        }
        bookList = null;
        if (categories != null) {
            categories.clear();
        }
        categoryPopup = null;
    }

    /**
     * Stops the service by sending it a stop command, and only when a running service matches the
     * class name in this string; renaming the service class means changing this string too.
     */
    private void stopPlayerService() {
        if (ServiceUtils.isServiceRunning(context, "com.mibevel.PrimaryClassPhone.tool.fm.FMListenPlayerService")) {
            Intent stopIntent = new Intent(context, FMListenPlayerService.class);
            stopIntent.putExtra("cmd", FMConstants.CMD_STOP_SERVICE);
            context.startService(stopIntent);
        }
    }

    /**
     * Does nothing without a network connection. Otherwise it requests books for selectedBookId,
     * using a random long as the argument to getRequestParams. On success bookList is rebuilt:
     * shelf books first, then each result not already on the shelf, then the search row.
     */
    private void searchBooks() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
        RequestParams requestParams = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
        HttpHelper.get(new FmListRequest(domain, requestParams, selectedBookId).request(), tag, new ResponseCallback.StringCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                // A call that was canceled shows no toast.
                if (call.isCanceled()) {
                    return;
                }
                GlobalToast.showMessage(context, "查询失败");
            }

            @Override
            public void onSuccess(String body, Call call) {
                if (call.isCanceled()) {
                    return;
                }
                if (StringUtils.isEmpty(body)) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(body);
                    String status = json.getString("code");
                    // Any code other than "200" leaves the current list untouched.
                    if (status == null || !status.equals("200")) {
                        return;
                    }
                    JSONArray list = json.getJSONArray("list");
                    int length = list.length();
                    if (length < 1) {
                        GlobalToast.showMessage(context, "没有找到相关资源");
                        return;
                    }
                    // The list is cleared only after a non-empty result arrives, so a failed or
                    // empty search keeps the old shelf on screen.
                    bookList.clear();
                    List<ListenBook> shelfBooks = loadShelfBooks();
                    int shelfCount = 0;
                    if (shelfBooks != null) {
                        shelfCount = shelfBooks.size();
                    }
                    for (int i = 0; i < length; i++) {
                        JSONObject item = (JSONObject) list.get(i);
                        ListenBook book = new ListenBook();
                        book.bookId = item.optString("id");
                        book.bookName = item.optString("name");
                        book.coverPicPath = item.optString("cover");
                        book.classId = item.optString("classid");
                        // Every result is stored, including ones already on the shelf, so
                        // ListenBookDao.queryBook can later name a book for the bottom bar.
                        ListenBookDao.saveBook(book.bookId, book.bookName, book.classId,
                                book.coverPicPath);
                        boolean inShelf = false;
                        if (shelfCount > 0) {
                            for (int j = 0; j < shelfCount; j++) {
                                // Duplicates are matched by bookId. For example, with shelf A, B
                                // and results B, C, the list becomes A, B, C plus the search row.
                                if (shelfBooks.get(j).bookId.equals(book.bookId)) {
                                    inShelf = true;
                                    break;
                                }
                            }
                        }
                        if (!inShelf) {
                            bookList.add(book);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Re-adds the search row when it is not last, including after a parse error part
                // way through the loop, so the list ends with exactly one search row.
                if (bookList.isEmpty() || !SEARCH_BOOK_LABEL.equals(bookList.get(bookList.size() - 1).bookName)) {
                    addSearchEntry();
                }
                refreshBookList();
            }
        });
    }

    /**
     * Sets the loading flag before the request. Every non-canceled outcome resets it, and a
     * successful parse replaces the cached categories and opens the popup.
     */
    private void fetchCategories() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        if (isLoadingCategories) {
            return;
        }
        isLoadingCategories = true;
        String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
        RequestParams requestParams = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
        HttpHelper.get(new FmClassListRequest(domain, requestParams).request(), tag, new ResponseCallback.StringCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                if (call.isCanceled()) {
                    return;
                }
                GlobalToast.showMessage(context, "查询失败");
                // Reset here so a later tap can retry the request.
                isLoadingCategories = false;
            }

            @Override
            public void onSuccess(String body, Call call) {
                if (call.isCanceled()) {
                    return;
                }
                if (StringUtils.isEmpty(body)) {
                    isLoadingCategories = false;
                    return;
                }
                try {
                    JSONObject json = new JSONObject(body);
                    String status = json.getString("code");
                    if (status == null || !status.equals("200")) {
                        isLoadingCategories = false;
                        return;
                    }
                    JSONArray list = json.getJSONArray("list");
                    int length = list.length();
                    if (length < 1) {
                        isLoadingCategories = false;
                        return;
                    }
                    // Old categories are dropped only once a non-empty list has arrived.
                    categories.clear();
                    for (int i = 0; i < length; i++) {
                        JSONObject item = (JSONObject) list.get(i);
                        Edition classItem = new Edition();
                        classItem.setId(item.optString("id"));
                        classItem.setName(item.optString("name"));
                        categories.add(classItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The flag must be cleared before showCategoryPopup, which returns early while it
                // is true.
                isLoadingCategories = false;
                showCategoryPopup();
            }
        });
    }

    /**
     * Loaded once and reused; the linear interpolator keeps the repeating rotation at an even
     * speed.
     */
    private void startThumbAnimation() {
        if (thumbAnimation == null) {
            thumbAnimation = AnimationUtils.loadAnimation(FMListenBookshelfActivity.this,
                    R.anim.rotate_repeat);
            LinearInterpolator interpolator = new LinearInterpolator();
            thumbAnimation.setInterpolator(interpolator);
        }
        playingBookImage.startAnimation(thumbAnimation);
    }

    /**
     * Opens nothing when no categories are cached or a fetch is running. The popup and its grid
     * are built once and reused until onPause drops them. Showing the popup dims the window to 0.7
     * alpha with FLAG_DIM_BEHIND, and the dismiss listener restores full alpha and clears the
     * flag.
     */
    private void showCategoryPopup() {
        if (categories == null || categories.size() < 1) {
            return;
        }
        if (isLoadingCategories) {
            return;
        }
        computeScreenDensity();
        if (categoryPopup == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(FMListenBookshelfActivity.this);
            categoryPopupView = layoutInflater.inflate(R.layout.pop_fm_class_search, null, false);
            categoryPopup = new PopupWindow(categoryPopupView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            categoryPopup.setFocusable(true);
            // A transparent background drawable, together with outside-touchable, lets a tap
            // outside the popup dismiss it.
            categoryPopup.setBackgroundDrawable(new ColorDrawable(0));
            categoryPopup.setOutsideTouchable(true);
            categoryPopup.setTouchable(true);
            categoryPopup.setAnimationStyle(R.style.PopupAnimation);

            categoryGrid = categoryPopupView.findViewById(R.id.categoryGridView);
            categoryGrid.setSelector(new ColorDrawable(0));
            categoryGrid.setOnItemClickListener(categoryClickListener);

            Button startSearchBtn = categoryPopupView.findViewById(R.id.startSearchButton);
            startSearchBtn.setOnClickListener(searchButtonListener);
        }
        if (categoryPopupView == null || categoryPopup == null) {
            return;
        }
        // The grid must be refreshed here because refreshCategoryGrid relies on categoryGrid,
        // which exists only after the popup is built.
        refreshCategoryGrid();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = 0.7f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(layoutParams);
        categoryPopup.showAtLocation(categoryPopupView, Gravity.BOTTOM, 0, 0);
        categoryPopup.update();
        categoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams layoutParams = context.getWindow().getAttributes();
                layoutParams.alpha = 1.0f;
                context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                context.getWindow().setAttributes(layoutParams);
            }
        });
    }

    /**
     * Single selection: every category is unmarked, then the tapped one is marked and its id is
     * kept for the search.
     */
    private AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            for (Edition classItem : categories) {
                classItem.selected = false;
            }
            Edition classItem = categories.get(position);
            if (classItem != null) {
                classItem.selected = true;
                selectedBookId = classItem.getId();
            }
            refreshCategoryGrid();
        }
    };

    /**
     * Pressing search before choosing a category leaves the popup open and does nothing.
     */
    private View.OnClickListener searchButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (StringUtils.isNotEmpty(selectedBookId)) {
                categoryPopup.dismiss();
                searchBooks();
            }
        }
    };

    /**
     * Passes the book's id, cover path and name under the keys bookID, bookCoverUrl and bookName.
     */
    private void openBookContent(ListenBook book) {
        Intent contentIntent = new Intent(context, FMListenBookContentActivity.class);

        Bundle args = new Bundle();
        args.putString("bookID", book.bookId);
        args.putString("bookCoverUrl", book.coverPicPath);
        args.putString("bookName", book.bookName);

        contentIntent.putExtras(args);
        startActivity(contentIntent);
    }

    /**
     * Reached through MSG_PLAY, which the receiver sends on paused or error. It shows the play
     * drawable and stops the cover rotation.
     */
    private void showPlayingState() {
        playingBookButton.setBackground(ContextCompat.getDrawable(context, R.drawable.audio_play_page_play));
        stopThumbAnimation();
    }

    /**
     * Reached through MSG_PAUSE, which the receiver sends when playback starts. It shows the pause
     * drawable and rotates the cover.
     */
    private void showPausedState() {
        playingBookButton.setBackground(ContextCompat.getDrawable(context, R.drawable.audio_play_page_pause));
        startThumbAnimation();
    }

    /**
     * Sets the same UI as showPausedState, but only for the first progress broadcast after a
     * resume.
     */
    private void resumePlayingState() {
        if (isResumed) {
            isResumed = false;
            playingBookButton.setBackground(ContextCompat.getDrawable(context, R.drawable.audio_play_page_pause));
            startThumbAnimation();
        }
    }

    /**
     * Runs when the service reports prepared. Unlike updatePlayingBar it uses only
     * FMListenPlayManager, with no AppConfig fallback, and it leaves the bar's visibility alone.
     */
    private void refreshPlayingBook() {
        if (StringUtils.isNotEmpty(FMListenPlayManager.getInstance().bookId)) {
            ListenBook cachedBook = ListenBookDao.queryBook(FMListenPlayManager.getInstance().bookId);
            if (cachedBook != null) {
                playingBookName = cachedBook.bookName;
                playingBookText.setText(cachedBook.bookName + FMListenPlayManager.getInstance().audioName);
            }
            // 默认显示封面图片
            String bookThumbPath = StorageUtils.getRootPath() + File.separator + "fm" + File.separator + AppConstants.getSeparator() + FMListenPlayManager.getInstance().bookId + File.separator + "thumbnail.png";
            Bitmap bookThumb = BitmapUtils.decodeFile(bookThumbPath, 0);
            playingBookImage.setImageBitmap(bookThumb);
        }
    }

    /**
     * The first call builds an adapter over the shared categories list; later calls only notify
     * it. onPause nulls the adapter so a rebuilt popup's new grid gets its own adapter.
     */
    private void refreshCategoryGrid() {
        if (categories == null) {
            return;
        }
        if (categoryAdapter == null) {
            categoryAdapter = new FMCategoryAdapter(categories,
                    FMListenBookshelfActivity.this);
            categoryGrid.setAdapter(categoryAdapter);
        } else {
            categoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Makes a new adapter over the same list on every call, so any change to bookList shows only
     * after this runs.
     */
    private void refreshBookList() {
        if (bookList == null) {
            return;
        }
        FMBookshelfAdapter bookAdapter = new FMBookshelfAdapter(bookList,
                FMListenBookshelfActivity.this);
        bookListView.setAdapter(bookAdapter);
    }

    /**
     * The search row opens the category flow; every other row opens that book's content screen.
     */
    public void onBookSelected(ListenBook book) {
        if (book != null) {
            if (book.bookName.equals(SEARCH_BOOK_LABEL)) {
                showCategories();
            } else {
                openBookContent(book);
            }
        }
    }

    public void showRemoveDialog(final ListenBook book) {
        // The search entry and the book held by FMListenPlayManager cannot be removed. For them, no
        // dialog is shown at all.
        if (book.bookId == null || book.bookId.equals(FMListenPlayManager.getInstance().bookId)) {
            return;
        }
        // Confirming deletes the book's local folder and the user's record for it, then removes
        // the row and rebuilds the list.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("是否移除此书？");
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String bookPath = StorageUtils.getRootPath() + File.separator + "fm" + File.separator + AppConstants.getSeparator() + book.bookId;
                FileUtils.deleteRecursively(bookPath);
                String userId = AppConfig.getInstance().getString("uid");
                UserListenBookDao.deleteUserBook(book.bookId, userId);
                bookList.remove(book);
                refreshBookList();
                GlobalToast.showMessage(context, "已移除");
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        DialogUtils.applyDialogStyle(dialog);
    }

    /**
     * Nothing is restored; the screen reloads from the database in loadData.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void findViews() {
        headLeft = findViewById(R.id.head_left);
        headRight = findViewById(R.id.head_right);
        TextView headTitle = findViewById(R.id.head_title);
        bookListView = findViewById(R.id.listView);
        bottomPlayerView = findViewById(R.id.bottomPlayerCom);
        playingBookText = findViewById(R.id.playingBookTextView);
        playingBookImage = findViewById(R.id.playingBookImageView);
        playingBookButton = findViewById(R.id.playingBookButton);
        headTitle.setText("听书FM");
    }

    /**
     * Must run before loadData, which appends to this list.
     */
    @Override
    protected void initData() {
        bookList = new ArrayList<>();
    }

    /**
     * Order matters: shelf books first, then the search row last, then the adapter. For example,
     * three shelf books give four rows.
     */
    @Override
    protected void loadData() {
        headRight.setVisibility(View.VISIBLE);
        headRight.setImageResource(R.drawable.title_btn_class);

        loadShelfBooks();
        addSearchEntry();
        refreshBookList();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.fm_listen_bookshelf_activity);
    }

    @Override
    protected void setListeners() {
        headLeft.setOnClickListener(this);
        headRight.setOnClickListener(this);
        bottomPlayerView.setOnClickListener(this);
        playingBookButton.setOnClickListener(this);
    }

    /**
     * The back arrow stops the player service before leaving. The bottom bar opens the player
     * screen with the shown book name, which may be null. The play button asks the service to
     * toggle; both player actions call restoreLastPlay first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                stopPlayerService();
                onBackPressed();
                break;
            case R.id.head_right:
                showCategories();
                break;
            case R.id.bottomPlayerCom:
                FMListenPlayManager.getInstance().restoreLastPlay();
                Intent playerIntent = new Intent(context, FMListenPlayerActivity.class);
                Bundle args = new Bundle();
                args.putString("bookName", playingBookName);
                playerIntent.putExtras(args);
                startActivity(playerIntent);
                break;
            case R.id.playingBookButton:
                FMListenPlayManager.getInstance().restoreLastPlay();
                Intent playIntent = new Intent(context, FMListenPlayerService.class);
                playIntent.putExtra("cmd", FMConstants.CMD_TOGGLE_PAUSE); // 发送指令
                context.startService(playIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Clears data after the base class has run its own teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clearData();
    }

    /**
     * Each back press posts its own delayed stop-and-leave runnable; other keys do nothing here,
     * and false is returned for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopPlayerService();//关闭播放服务
                        onBackPressed();
                    }
                }, 300);//返回键按下后延时300ms执行
                break;
        }
        return false;
    }

    /**
     * Translates service commands into handler messages. Paused and error both show the play icon,
     * started shows the pause icon, prepared refreshes the book shown, and progress restores the
     * playing look once after a resume.
     */
    public class PlayServiceCommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            int cmd = intent.getIntExtra("cmd", 0);
            switch (cmd) {
                case FMConstants.CMD_ERROR:
                case FMConstants.CMD_PAUSED:
                    handler.sendEmptyMessage(MSG_PLAY);
                    break;
                case FMConstants.CMD_STARTED:
                    handler.sendEmptyMessage(MSG_PAUSE);
                    break;
                case FMConstants.CMD_PREPARED:
                    handler.sendEmptyMessage(MSG_REFRESH_PLAYING);
                    break;
                case FMConstants.CMD_PROGRESS:
                    if (isResumed) {
                        handler.sendEmptyMessage(MSG_RESUME);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The receiver is unregistered here, so broadcasts sent while the screen is paused are never
     * seen. Nulling the popup and adapter makes the next showCategoryPopup inflate a fresh popup.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (playServiceReceiver != null) {
            unregisterReceiver(playServiceReceiver);
        }
        playServiceReceiver = null;
        categoryPopup = null;
        categoryAdapter = null;
    }

    /**
     * The bar is rebuilt from saved state before the receiver is registered, so later broadcasts
     * update an already filled bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        updatePlayingBar();
        registerPlayReceiver();
        // 检测课本架是否满足
        if (bookList != null && bookList.size() < 2) {
            // The delay lets the screen settle before the popup opens, and checkBooks checks the
            // size again when the message arrives.
            handler.sendEmptyMessageDelayed(MSG_CHECK_BOOKS, 400);
        }
    }

}
