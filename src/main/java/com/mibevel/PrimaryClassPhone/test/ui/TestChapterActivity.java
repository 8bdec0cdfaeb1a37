/*
 * Shows one book's exercise chapters as an expandable list grouped by lesson, and starts
 * TestActivity for a tapped chapter or for the last studied one. On start it reads the book from
 * saved state or the Intent and looks up a recorded catalog to continue. It then shows local rows,
 * or fetches the catalog from the server when ApiCache reports the book's key as stale, and stores
 * the result locally. Each loading path ends by calling loadLocalChapters, which regroups the flat
 * rows by catalog code into chapterGroups, and refreshChapterList, which attaches or refreshes the
 * adapter. On destroy the book id is stored as the last opened book and the groups are dropped.
 */
package com.mibevel.PrimaryClassPhone.test.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.study.Book;
import app.study.ChapterDao;
import app.study.ChapterProgress;
import app.study.ChapterRecord;
import app.study.UserHistoryDao;
import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.test.adapter.ChapterListAdapter;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.NetworkUtils;
import com.utils.StringUtils;
import com.utils.cache.ApiCache;
import com.view.GlobalToast;
import data.UserStudyHistoryDao;
import exam.CatalogRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 习题册章节选择页面。
 * 以可折叠树形列表展示课本的章节目录，用户点击章节后进入做题页。
 * 支持从服务器拉取最新目录、本地缓存展示、继续上次做题章节快捷入口。
 */
public class TestChapterActivity extends BaseActivity {

    /** 当前课本的 ExpandableListView 数据源，每组为一个 Book（代表一课） */
    private List<Book> chapterGroups;

    /** 可折叠章节列表，每组为课文，子项为各章节 */
    private ExpandableListView chapterList;

    /** 章节列表适配器 */
    private ChapterListAdapter chapterAdapter;

    /** 当前课本信息，从 Intent 或 savedInstanceState 恢复 */
    private app.book.Book book;

    /** 用户上次做题的章节记录，用于"继续做题"功能 */
    private ChapterRecord lastSection;

    private ImageView headLeftView;
    private ImageView headRightView;

    private TextView titleView;

    /** 继续做题按钮，有历史记录时自动显示 */
    private Button continueButton;

    /**
     * 从本地数据库加载章节列表。
     */
    private void loadLocalChapters() {
        // buildChapterGroups appends to chapterGroups, which initData creates empty. Each
        // setupViews path loads it once.
        List<ChapterProgress> tChapterList = ChapterDao.listByBookId(book.getBookId());
        // A null result from the DAO leaves the groups unchanged.
        if (tChapterList != null) {
            buildChapterGroups(tChapterList);
        }
    }

    /**
     * 从服务器拉取课本章节目录。
     * 经过 CatalogRequest 请求并解析，更新本地数据库后刷新列表显示。
     */
    private void fetchChapters() {
        // Both callbacks hide this indicator, unless the call was cancelled or, on success, book
        // is already null.
        showLoading("正在获取课本目录...");
        RequestParams mRequestParams = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
        String mUserName = AppConfig.getInstance().getString("username");
        final CatalogRequest mCatalogRequest = new CatalogRequest(getResources().getString(R.string.PRODUCTION_DOMAIN_URL),
                mRequestParams,
                mUserName,
                book.getBookId());
        HttpHelper.get(mCatalogRequest.fetchCatalog(), mRequestTag, new ResponseCallback.StringCallback() {

            @Override
            public void onFailure(okhttp3.Call call, Exception paramException) {
                // When call.isCanceled() is false, local rows are shown instead. If the local table is
                // empty, the list gets no adapter.
                if (!call.isCanceled()) {
                    hideLoading();
                    loadLocalChapters();
                    refreshChapterList();
                }
            }

            @Override
            public void onSuccess(String response, okhttp3.Call call) {
                if (call.isCanceled()) {
                    return;
                }
                // Stored chapters and the cache timestamp change only when the parse gives a
                // non-empty list. A null or empty result leaves both untouched, and the local rows
                // are shown either way.
                List<ChapterProgress> chapters = mCatalogRequest.parseCatalog(response);
                // book becomes null in releaseResources, so a response that arrives after the page
                // is destroyed is skipped.
                if(book != null){
                    if (chapters != null && chapters.size() > 0) {
                        // This is the same key that setupViews passes to ApiCache.isStale.
                        ApiCache.refreshTime("user_exam_chapter_update" + book.getBookId());
                        //清空原有教材章节
                        ChapterDao.deleteByBookId(book.getBookId());
                        // Each parsed chapter is saved after the delete, so the stored rows for
                        // this book are replaced by the server's list.
                        for(ChapterProgress chapter : chapters){
                            ChapterDao.save(chapter);
                        }
                    }
                    hideLoading();
                    loadLocalChapters();
                    refreshChapterList();
                }
            }
        });
    }

    /**
     * 将数据库扁平章节列表构建为分组树形结构。
     *
     * <p>catalog 长度需大于 5：第 3-4 位相同的章节归为同一课文分组，
     * 第 5-6 位作为章节的备注。
     */
    private void buildChapterGroups(List<ChapterProgress> tChapterList){
        if (tChapterList == null) {
            return;
        }
        // uid is read once and used for every completion lookup in the loop.
        String uid = AppConfig.getInstance().getString("uid");
        int len = tChapterList.size();
        String lastChapterStr = "";
        Book currentBook = null;
        List<ChapterRecord> chapterRecords = null;

        // Example with catalogs 010101, 010102 and 010201: the first two share 01 at positions 2–3
        // and form one group with remarks 01 and 02; the third starts a new group with remark 01.
        // Only the previous group's key is compared, so rows with equal keys separated by another
        // key end up in separate groups.
        for (int i = 0; i < len; i++) {
            ChapterProgress chapter = tChapterList.get(i);
            if (chapter != null) {
                String cata = chapter.getCatalog();
                // Catalogs of 5 characters or fewer are skipped and appear in no group.
                if(cata.length()>5){
                    String chapterStr = cata.substring(2, 4);
                    String remarkStr  = cata.substring(4, 6);
                    if (!lastChapterStr.equals(chapterStr)) {
                        //大类目录初始化 - 创建新课文分组
                        currentBook = new Book();
                        chapterRecords = new ArrayList<ChapterRecord>();
                        currentBook.setCoverUrl(chapter.getChapterName());
                        currentBook.setAuthor(chapterStr);

                        ChapterRecord chapterRecord = new ChapterRecord();
                        chapterRecord.setSectionName(chapter.getSectionName());
                        chapterRecord.setRemark(remarkStr);
                        chapterRecord.setCatalog(cata);
                        chapterRecord.setChapterName(chapter.getChapterName());
                        chapterRecord.setBookId(book.getBookId());
                        chapterRecord.setEditionId(String.valueOf(book.getEditionId()));
                        // Completed is true when UserHistoryDao has a record for this uid, book
                        // and catalog.
                        chapterRecord.setCompleted(UserHistoryDao.hasRecord(uid, book.getBookId(), cata));
                        chapterRecord.setPercent(chapter.getPercent());
                        chapterRecords.add(chapterRecord);

                        currentBook.setBookName(cata);
                        currentBook.setChapters(chapterRecords);
                        chapterGroups.add(currentBook);
                        lastChapterStr = chapterStr;
                    }else{
                        if (currentBook == null || currentBook.getChapters() == null) {
                            continue;
                        }
                        ChapterRecord chapterRecord = new ChapterRecord();
                        chapterRecord.setSectionName(chapter.getSectionName());
                        chapterRecord.setRemark(remarkStr);
                        chapterRecord.setCatalog(cata);
                        chapterRecord.setChapterName(chapter.getChapterName());
                        chapterRecord.setBookId(book.getBookId());
                        chapterRecord.setEditionId(String.valueOf(book.getEditionId()));
                        chapterRecord.setCompleted(UserHistoryDao.hasRecord(uid, book.getBookId(), cata));
                        chapterRecord.setPercent(chapter.getPercent());
                        currentBook.getChapters().add(chapterRecord);
                    }
                }
            }
        }
    }

    /**
     * 将当前课本 ID 保存为最后一次打开的课本。
     */
    private void saveLastOpenBook(){
        // Stored under lastOpenBook in AppConfig. When book is null, nothing is written.
        if(book!=null) {
            AppConfig.getInstance().putString("lastOpenBook", book.getBookId());
        }
    }

    /**
     * 点击"继续做题"或章节列表项后启动做题页面。
     * 需要网络连接，否则提示 Toast。
     */
    private void startTest(ChapterRecord chapter){
        // The network is checked here because TestActivity fetches the questions itself: the
        // bundle carries only chapterSection.
        if(NetworkUtils.isNetworkAvailable(mActivity)){
            Intent tTest = new Intent(mActivity, TestActivity.class);
            Bundle tBundle = new Bundle();
            tBundle.putSerializable("chapterSection", chapter);
            tTest.putExtras(tBundle);
            startActivity(tTest);
        }else{
            GlobalToast.showMessageWithDuration(mActivity, "请连接网络", 3000);
        }
    }

    /**
     * 刷新章节列表 UI。
     * 首次加载时创建适配器并自动展开所有课文分组，
     * 后续直接通知适配器数据集变更。
     */
    private void refreshChapterList(){
        // A null or empty group list leaves the ExpandableListView without an adapter.
        if(chapterGroups != null && chapterGroups.size()>=1) {
            if (chapterAdapter == null) {
                chapterAdapter = new ChapterListAdapter(mActivity, chapterGroups);
                chapterList.setAdapter(chapterAdapter);
                // 默认展开全部
                int count = chapterAdapter.getGroupCount();
                for (int i = 0; i < count; i++) {
                    chapterList.expandGroup(i);
                }
            } else {
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 章节点击监听 —— 点击某个子项章节即启动做题页面。
     * 根据 groupPosition 获取所属课文，再从子章节列表获取具体章节记录。
     */
    private ExpandableListView.OnChildClickListener chapterClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
            // groupPosition and childPosition index chapterGroups directly, in the order
            // buildChapterGroups added the rows.
            Book tChapter = chapterGroups.get(groupPosition);
            if (tChapter != null) {
                List<ChapterRecord> chapters = tChapter.getChapters();
                if (chapters != null && chapters.size() > 0) {
                    ChapterRecord chapterRecord = chapters.get(childPosition);
                    if (chapterRecord != null) {
                        startTest(chapterRecord);
                    }
                }
            }
            // Returning false reports the click as not handled to the list view.
            return false;
        }
    };

    /** 绑定布局控件 —— 标题、章节列表、"继续做题"按钮、左右按钮 */
    @Override
    protected void findViews() {
        headLeftView = (ImageView) findViewById(R.id.head_left);
        headRightView = (ImageView) findViewById(R.id.head_right);
        titleView = (TextView) findViewById(R.id.head_title);
        chapterList = (ExpandableListView) findViewById(R.id.chapterListView);
        continueButton = (Button) findViewById(R.id.continueButton);
    }

    /** 从 Intent 或 savedInstanceState 恢复课本信息 */
    @Override
    protected void initParams(Bundle savedInstanceState) {
        if(savedInstanceState != null){
            // Only "book" is saved. Chapters are loaded again by setupViews after recreation.
            book = (app.book.Book) savedInstanceState.getSerializable("book");
        }else{
            Bundle extras = getIntent().getExtras();
            if(extras!=null){
                book = (app.book.Book) extras.getSerializable("book");
            }
        }
    }

    /** 初始化空的章节分组列表 */
    @Override
    protected void initData() {
        // buildChapterGroups and refreshChapterList read this list; releaseResources clears it and
        // sets it to null.
        chapterGroups = new ArrayList<Book>();
    }

    /**
     * 初始化数据和 UI：
     * 1. 若课本为空则返回上一页
     * 2. 显示课本名称，检查是否有"继续做题"记录
     * 3. 无网络 — 如果本地有数据用来展示，无则提示
     * 4. 有网络但缓存过期 — 从服务器拉取最新目录
     * 5. 否则使用本地缓存展示
     */
    @Override
    protected void setupViews() {
        // Without a book nothing can be loaded, so the page closes immediately.
        if(book==null){
            onBackPressed();
            return;
        }
        titleView.setText(book.getBookName());
        headRightView.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);
        //检查是否有上次的学习记录
        String lastData = UserStudyHistoryDao.getStudyHistory(book.getBookId());
        if(StringUtils.isNotEmpty(lastData)){
            lastSection = ChapterDao.findChapter(book.getBookId(),lastData,String.valueOf(book.getEditionId()));
            if(lastSection!=null){
                // Example: catalog 010203 gives remark 03, taken from the same positions
                // buildChapterGroups uses. The button appears only for catalogs longer than 5
                // characters.
                if(lastData.length()>5) {
                    String section = lastData.substring(4, 6);
                    lastSection.setRemark(section);
                    //显示继续做题按钮
                    continueButton.setVisibility(View.VISIBLE);
                    continueButton.setText("继续做题");
                }
            }
        }
        // Offline, only local rows are shown. If there are none, the page shows a toast and
        // closes.
        if (!NetworkUtils.isNetworkAvailable(mActivity)) {
            loadLocalChapters();
            refreshChapterList();
            if(chapterGroups==null || chapterGroups.size()<1){
                GlobalToast.showMessageWithDuration(mActivity, "请连接网络", 2000);
                onBackPressed();
            }
            return;
        }
        // A true result from ApiCache.isStale for this book's key triggers the server fetch;
        // otherwise only local rows are shown. A successful fetch refreshes the same key.
        if (ApiCache.isStale(1, "user_exam_chapter_update" + book.getBookId())) {
            fetchChapters();
        }else{
            loadLocalChapters();
            refreshChapterList();
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.exam_chapter_list_activity);
    }

    /**
     * 设置事件监听：
     * - 返回按钮：关闭页面
     * - "继续做题"按钮：打开上次做题章节
     * - 章节列表项：点击进入做题
     */

    @Override
    protected void setListeners() {
        headLeftView.setOnClickListener(this);
        headRightView.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        chapterList.setOnChildClickListener(chapterClickListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.continueButton:
                // lastSection can be set while the button stays hidden, when the recorded catalog
                // is 5 characters or shorter.
                if(lastSection!=null){
                    startTest(lastSection);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        releaseResources();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("book",book);
    }

    /**
     * 释放所有资源，防止内存泄漏：
     * 保存最后打开的书籍、清空章节分组列表、置空引用。
     */
    public void releaseResources() {
        // This must run before book is set to null below; otherwise nothing would be saved.
        saveLastOpenBook();
        if(chapterGroups!=null){
            chapterGroups.clear();
        }
        chapterGroups = null;
        book = null;
    }
}
