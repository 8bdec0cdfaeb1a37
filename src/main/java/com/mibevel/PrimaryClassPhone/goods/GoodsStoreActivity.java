/*
 * Shows a paged course list fetched from the server, filtered by subject, grade and type ids, with
 * a bottom popup for choosing subject and grade. loadData requests the subject and grade tables
 * and then the first goods page. Each goods response is parsed by GoodsListRequest and merged into
 * goodsList, whose adapter is created on first use and refreshed after that. pageIndex and
 * hasMorePages are shared by loadGoods, the load-more listener and the filter buttons, and the
 * buttons reset both before reloading. loadGoods touches listView and topSearchView, so initView
 * must have run, and initData must have created goodsList, before it is called.
 */
package com.mibevel.PrimaryClassPhone.goods;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.goods.adapter.BookstoreAdapter;
import com.mibevel.PrimaryClassPhone.goods.adapter.CategoryAdapter;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.NetworkUtils;
import com.view.GlobalToast;
import com.view.xlist.XListView;
import app.db2.Edition;
import app.db2.GradeDao;
import app.db2.SubjectDao;
import goods.GoodsListRequest;
import grade.GradeFetcher;
import app.model.BookDetails;
import okhttp3.Call;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 选课中心
 */
public class GoodsStoreActivity extends BaseActivity {
    private static final String TAG = "GoodsStore";
    /**
     * what code of the delayed message that makes StoreHandler refresh the goods adapter;
     * REFRESH_DELAY is that delay in milliseconds.
     */
    public static final int MSG_REFRESH_GOODS = 400;
    public static final int REFRESH_DELAY = 200;

    /**
     * Holds the activity only weakly, so a queued refresh message does not keep a finished
     * activity alive; when the reference is cleared, the message is dropped.
     */
    private static class StoreHandler extends Handler {

        private final WeakReference<GoodsStoreActivity> activityRef;

        StoreHandler(GoodsStoreActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            if (msg.what == GoodsStoreActivity.MSG_REFRESH_GOODS) {
                activityRef.get().refreshGoodsAdapter();
            }
        }
    }

    private final Handler handler = new StoreHandler(GoodsStoreActivity.this);
    private XListView listView;
    private List<BookDetails> goodsList;
    private BookstoreAdapter goodsAdapter;
    private View popupView;
    private GridView subjectGrid, gradeGrid;
    private List<Edition> subjectList, gradeList;
    private CategoryAdapter subjectAdapter, gradeAdapter;
    private ImageView leftButton, rightButton;
    private PopupWindow searchPopup;
    private int pageIndex; // 当前列表的页数
    private String typeId, subjectId, gradeId;// 类型ID、科目ID、年级ID
    private String subjectName, gradeName;// 科目名称、年级名称
    private TextView searchTipText;// 搜索区域的提示文字
    private String uid;
    private float density;
    private View topSearchView;
    private boolean hasMorePages;// 是否有更多页数据

    /**
     * Requests page pageIndex + 1 with the current filters, then appends the results or replaces
     * the shown items; pageIndex counts the full pages already shown.
     */
    @SuppressWarnings("unchecked")
    private void loadGoods() {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            showLoading("正在加载...");

            RequestParams params = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
            String path = this.getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
            final GoodsListRequest request = new GoodsListRequest(path, params, subjectId,/*科目ID*/
                    gradeId,/*年级ID*/typeId,/*类型ID*/uid,/*用户ID*/(pageIndex + 1)/*	请求第几页*/);
            HttpHelper.get(request.execute(), this.requestTag, new ResponseCallback.StringCallback() {
                @Override
                public void onFailure(Call call, Exception e) {
                    // A canceled call returns before touching any view.
                    if (call.isCanceled()) {
                        return;
                    }

                    hideLoading();
                    listView.stopLoadMore();
                    listView.setFootText("上拉或点击查看更多课程");
                    GlobalToast.showMessage(activity, "出问题了，请重试");
                }

                @Override
                public void onSuccess(String response, Call call) {
                    if (call.isCanceled()) {
                        return;
                    }

                    Map<String, Object> map = request.parseResponse(response);
                    hideLoading();
                    if (map != null) {
                        String code = (String) map.get("code");
                        // The parsed map's values are cast without checks, which is why the method
                        // suppresses unchecked warnings.
                        List<BookDetails> goodsList_ = (List<BookDetails>) map.get("goodsList");
                        if ("200".equals(code)) {
                            String isReview = (String) map.get("isReview");

                            // When isReview equals the remark from the request parameters, the
                            // filter bar is hidden; otherwise it is shown. This runs on every
                            // successful page.
                            if(params.remark.equals(isReview)){
                                topSearchView.setVisibility(View.GONE);
                            } else {
                                topSearchView.setVisibility(View.VISIBLE);
                            }

                            // Only a 200 response saves the current grade id, so the next initData
                            // starts from it.
                            AppConfig.getInstance().putString("gradeID", gradeId);
                            if (goodsList_ != null && goodsList_.size() > 0 && goodsList != null) {
                                // hasMorePages false marks a first page (initial load or filters
                                // just reset), so the old items are replaced rather than appended.
                                if (!hasMorePages) {
                                    goodsList.clear();
                                }
                                // Twelve or more items count as a full page, so another page is
                                // assumed. Example: the first load returns 12, pageIndex goes from
                                // 0 to 1 and the next load asks for page 2; if that returns 5,
                                // they are appended, paging stops and the footer shows completion.
                                if (goodsList_.size() >= 12) {
                                    listView.setPullLoadEnable(true);
                                    pageIndex++;
                                    hasMorePages = true;
                                    listView.setFootText("上拉或点击查看更多课程");
                                } else {
                                    listView.setPullLoadEnable(false);
                                    hasMorePages = false;
                                    listView.setFootText("全部更新完成");
                                }
                                for (BookDetails b : goodsList_) {
                                    goodsList.add(b);
                                }
                                refreshGoodsAdapter();
                            } else {
                                // An empty or missing list ends paging. On a first page the shown
                                // items are cleared; otherwise they are left as they are.
                                if (!hasMorePages && goodsList != null) {
                                    goodsList.clear();
                                    refreshGoodsAdapter();
                                }
                                hasMorePages = false;
                                listView.setFootText("全部更新完成");
                            }
                        } else {
                            // A non-200 code leaves paging state unchanged and shows the server's
                            // msg text.
                            listView.setFootText("上拉或点击查看更多课程");
                            String msgs = (String) map.get("msg");
                            GlobalToast.showMessage(activity, msgs);
                        }
                    } else {
                        listView.setFootText("上拉或点击查看更多课程");
                        GlobalToast.showMessage(activity, "出问题了，请重试");
                    }
                    // Ends the load-more spinner on every success path that was not canceled.
                    listView.stopLoadMore();
                }
            });
        } else {
            // With no connection, no request is made and the footer is reset so the user can try
            // again.
            GlobalToast.showText(activity, R.string.global_no_internet);
            this.listView.stopLoadMore();
            this.listView.setFootText("上拉或点击查看更多课程");
        }
    }

    /**
     * Loaded again while still empty. The list is assigned before GradeDao fills it.
     */
    private void initGradeList() {
        if (gradeList == null) {
            gradeList = new ArrayList<>();
        }
        if (gradeList.isEmpty()) {
            GradeDao.loadAll(gradeList);
        }
    }

    private void updateDensity() {
        // Computed once; a density of zero or less means it has not been read yet.
        if (density <= 0) {
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            density = dm.scaledDensity;
        }
    }

    private void initSubjectList() {
        if (subjectList == null) {
            subjectList = new ArrayList<>();
        }
        if (subjectList.isEmpty()) {
            SubjectDao.loadAll(subjectList);
        }
    }

    /**
     * Single choice: every subject is unselected before the tapped one is marked, and its id and
     * name become the pending filter. Nothing loads until a search button is pressed.
     */
    private final AdapterView.OnItemClickListener onSubjectClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            for (Edition e : subjectList) {
                e.selected = false;
            }

            Edition e = subjectList.get(position);
            if (e != null) {
                e.selected = true;
                subjectId = e.getId();
                subjectName = e.getName();
            }
            refreshSubjectAdapter();
        }
    };
    /**
     * Same single-choice rule as onSubjectClick, applied to grades.
     */
    private final AdapterView.OnItemClickListener onGradeClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            for (Edition e : gradeList) {
                e.selected = false;
            }

            Edition e = gradeList.get(position);
            if (e != null) {
                e.selected = true;
                gradeId = e.getId();
                gradeName = e.getName();
            }
            refreshGradeAdapter();
        }
    };

    private final View.OnClickListener topSearchClickListener = this::onTopSearchClick;

    private void onTopSearchClick(View view) {
        showSearchPopup();
    }

    /**
     * Undoes the dimming set in showSearchPopup; runs when the popup is dismissed.
     */
    private void restoreWindowAlpha() {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.alpha = 1.0f;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(attributes);
    }

    @SuppressLint("InflateParams")
    private void showSearchPopup() {
        updateDensity();
        if (searchPopup == null) {
            popupView = LayoutInflater.from(this).inflate(R.layout.pop_goods_search, null, false);
            searchPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            searchPopup.setFocusable(true);
            // A background drawable is set together with outside-touchable, so a tap outside the
            // popup can dismiss it.
            searchPopup.setBackgroundDrawable(new ColorDrawable(0));
            searchPopup.setOutsideTouchable(true);
            searchPopup.setTouchable(true);
            searchPopup.setAnimationStyle(R.style.PopupAnimation);

            subjectGrid = popupView.findViewById(R.id.subjectGridView);
            gradeGrid = popupView.findViewById(R.id.gradeGridView);
            subjectGrid.setSelector(new ColorDrawable(0));
            subjectGrid.setOnItemClickListener(onSubjectClick);

            gradeGrid.setSelector(new ColorDrawable(0));
            gradeGrid.setOnItemClickListener(onGradeClick);

            Button allCourseButton = popupView.findViewById(R.id.allCourseButton);
            Button startSearchButton = popupView.findViewById(R.id.startSearchButton);

            allCourseButton.setOnClickListener(allCourseClickListener);
            startSearchButton.setOnClickListener(startSearchClickListener);
        }
        initSubjectList();
        initGradeList();
        if (popupView != null && searchPopup != null) {
            refreshGradeAdapter();
            refreshSubjectAdapter();

            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Dims the activity window to 0.7 alpha while the popup is shown; the dismiss listener
            // sets it back to 1.0.
            attributes.alpha = 0.7f;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setAttributes(attributes);

            searchPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
            searchPopup.update();

            // The listener is set again on every showing, replacing the previous one.
            searchPopup.setOnDismissListener(() -> restoreWindowAlpha());
        }
    }

    /**
     * “全部课程”
     */
    private final View.OnClickListener allCourseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears all three filters to empty strings and resets paging, so the reload replaces
            // the list starting from page 1.
            searchPopup.dismiss();
            searchTipText.setText("您选择了【全部课程】");
            subjectId = "";
            gradeId = "";
            typeId = "";
            pageIndex = 0;
            hasMorePages = false;
            loadGoods();
        }
    };

    /**
     * 开始搜索课程，根据条件重新加载课程
     */
    private final View.OnClickListener startSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing unless at least one filter is set. The tip shows the subject name, the
            // grade name, or both joined when both are set; when only typeId is set, the tip text
            // is left as it was.
            if (!typeId.equals("") || !gradeId.equals("") || !subjectId.equals("")) {
                searchPopup.dismiss();
                if (subjectId.equals("") || gradeId.equals("")) {
                    if (subjectId.equals("") && !gradeId.equals("")) {
                        searchTipText.setText("您选择了【" + gradeName + "】");
                    }
                    if (!subjectId.equals("") && gradeId.equals("")) {
                        searchTipText.setText("您选择了【" + subjectName + "】");
                    }
                } else {
                    searchTipText.setText("您选择了【" + subjectName + gradeName + "】");
                }
                // Resetting pageIndex and hasMorePages makes loadGoods request page 1 and replace
                // the shown items.
                pageIndex = 0;
                hasMorePages = false;
                loadGoods();
            }
        }
    };
    /**
     * The adapter wraps goodsList itself, so later changes to that list only need
     * notifyDataSetChanged. On first creation a refresh message is also queued for 200 ms later;
     * it comes back here through StoreHandler and takes the notify branch.
     */
    private void refreshGoodsAdapter() {
        if (goodsList == null) {
            return;
        }
        if (goodsAdapter == null) {
            goodsAdapter = new BookstoreAdapter(this, goodsList);
            listView.setAdapter(goodsAdapter);
            handler.sendEmptyMessageDelayed(GoodsStoreActivity.MSG_REFRESH_GOODS, GoodsStoreActivity.REFRESH_DELAY);
        } else {
            goodsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs gradeGrid, which exists only after showSearchPopup has built the popup.
     */
    private void refreshGradeAdapter() {
        if (gradeList == null) {
            return;
        }
        if (gradeAdapter == null) {
            gradeAdapter = new CategoryAdapter(gradeList, this);
            gradeGrid.setAdapter(gradeAdapter);
        } else {
            gradeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs subjectGrid, which likewise exists only once the popup is built.
     */
    private void refreshSubjectAdapter() {
        if (subjectList == null) {
            return;
        }
        if (subjectAdapter == null) {
            subjectAdapter = new CategoryAdapter(subjectList, this);
            subjectGrid.setAdapter(subjectAdapter);
        } else {
            subjectAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initData() {
        // Filters and user id start from saved config values; the grade id is the one stored by
        // the last successful goods load.
        gradeId = AppConfig.getInstance().getString("gradeID");
        subjectId = AppConfig.getInstance().getString("subjectID");
        typeId = AppConfig.getInstance().getString("typeid");
        uid = AppConfig.getInstance().getString("uid");
        pageIndex = 0;
        goodsList = new ArrayList<>();
    }

    @Override
    protected void initView() {
        listView = this.findViewById(R.id.listView);
        // Pull-to-refresh is off; only load-more paging is used.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);
        leftButton = this.findViewById(R.id.head_left);
        rightButton = this.findViewById(R.id.head_right);
        rightButton.setVisibility(View.GONE);
        rightButton.setImageResource(R.drawable.title_btn_promotion);
        TextView titleView = this.findViewById(R.id.head_title);
        titleView.setText("选课中心");

        topSearchView = this.findViewById(R.id.topSearchView);
        searchTipText = this.findViewById(R.id.searchTipTextView);
    }

    @Override
    protected void loadData() {
        // The grade request and the first goods page are started without waiting on each other.
        loadGrades();
        loadGoods();
    }

    /**
     * Fills the SUBJECT and GRADE tables that the filter popup reads.
     */
    private void loadGrades() {
        final GradeFetcher fetcher = new GradeFetcher(getString(R.string.PRODUCTION_DOMAIN_URL),
                MyApplication.getRequestParams(String.valueOf(new Random().nextLong())));
        // Failures are ignored; the popup then shows whatever the local subject and grade tables
        // already hold.
        HttpHelper.get(fetcher.fetchGrades(), requestTag, new ResponseCallback.StringCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onSuccess(String response, Call call) {
                fetcher.parseGrades(response);
            }
        });
    }

    @Override
    protected void setContentLayout() {
        this.setContentView(R.layout.goods_activity_list);
    }

    @Override
    protected void initListener() {
        topSearchView.setOnClickListener(topSearchClickListener);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Load-more sends a request only when the last page was full.
                if (hasMorePages) {
                    loadGoods();
                } else {
                    listView.setFootText("全部更新完成");
                }
            }
        }, TAG);
        leftButton.setOnClickListener(activity);
        rightButton.setOnClickListener(activity);
    }

    public void openGoodsDetail(BookDetails g) {
        Intent intent = new Intent(activity, GoodsDetailActivity.class);
        Bundle bundle = new Bundle();
        // The book name is passed under the key goodsID, and request code 200 links the result to
        // onActivityResult.
        bundle.putString("goodsID", g.getBookName());
        intent.putExtras(bundle);
        startActivityForResult(intent, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            // A result code of 200 from the detail screen also closes this screen.
            if (resultCode == 200) {
                onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The header's back button closes the screen, and every click is then also passed to the
        // base class.
        if (v.getId() == R.id.head_left) {
            this.onBackPressed();
        }
        super.onClick(v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears and drops the list, views and adapters; the activity field inherited from the
        // base class is nulled too.
        if (goodsList != null) {
            goodsList.clear();
        }
        goodsList = null;
        listView = null;
        typeId = subjectId = gradeId = uid = null;
        goodsAdapter = null;
        searchPopup = null;
        popupView = null;
        activity = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key runs onBackPressed 300 ms later through a new Handler; false is
            // returned for every key, including back.
            Handler handler = new Handler();
            handler.postDelayed(() -> onBackPressed(), 300);
        }
        return false;
    }

    @Override
    protected void initState(Bundle b) {
    }
}
