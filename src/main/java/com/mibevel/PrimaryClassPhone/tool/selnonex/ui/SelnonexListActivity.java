/*
 * Searches essays over the network and shows them in a paged, pull-to-load XListView, or shows
 * favorites saved in AppConfig. A keyword search resets the filters, and the grade and genre popup
 * sets gradeId and typeId; both reset page, level and loadingMore and then call loadSelnonex. That
 * method reads the shared fields page, level, loadingMore, gradeId and typeId, and on success it
 * changes them so the next pull-up fetches the next page. It first pages through level "4", then
 * starts again at page 1 of level "3". Tapping a row opens SelnonexContentActivity, and the two
 * menu views open SelnonexMenuListActivity.
 */
package com.mibevel.PrimaryClassPhone.tool.selnonex.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.NetworkUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;
import com.view.xlist.XListView;

import app.model2.KeyValue;
import app.model2.SelnoNexItem;
import app.selnonex.SelnoNexListRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

import org.json.JSONObject;

public class SelnonexListActivity extends BaseActivity {

    private static final String LIST_KEY = "SELNONEX";
    private TextView titleView;
    private ImageView leftButton, rightButton;
    private ImageButton confirmButton;
    private TextView favoriteView;
    private TextView sucaiView;
    private TextView jiqiaoView;
    private TextView categoryView;
    private XListView listView;
    private EditText searchInput;
    private PopupWindow popupWindow;
    private ViewGroup typeContainer;
    private ViewGroup gradeContainer;
    /**
     * Filter ids sent with each request, where "" means no filter. loadData and a keyword search
     * set both to "". The popup search refuses to run while both are empty.
     */
    private String gradeId, typeId;
    private List<SelnoNexItem> articles;
    private List<KeyValue> gradeOptions;
    private List<KeyValue> typeOptions;
    private float density;
    /**
     * 1-based page number within the current level. It returns to 1 whenever a new search starts
     * or the level drops from "4" to "3".
     */
    private int page;
    /**
     * Level being fetched, either "4" or "3". A new search starts at "4", and loadSelnonex moves
     * to "3" once level 4 returns a short or empty page.
     */
    private String level;
    /**
     * When true, the next successful load appends to articles instead of replacing them, and
     * onLoadMore issues a request. When false, a pull-up only shows the completion footer.
     */
    private boolean loadingMore;
    /**
     * Popup "start search" button. It needs at least one filter chosen, and it does nothing when
     * the network is down, leaving the popup open.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (StringUtils.isEmpty(gradeId) && StringUtils.isEmpty(typeId)) {
                GlobalToast.showMessage(activity, "请选择年级或体裁");
                return;
            }
            if (NetworkUtils.isNetworkAvailable(activity)) {
                popupWindow.dismiss();
                loadingMore = false;
                page = 1;
                level = "4";
                loadSelnonex();
            }
        }
    };
    /**
     * Option tags are 100 + index for grades and 200 + index for genres, so the genre range is
     * tested first. For example, tag 203 gives typeOptions index 3, "写景", and sets typeId to "13".
     * Choosing an option only records it; no request runs until the search button is pressed.
     */
    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView view = (TextView) v;
            int tagId = (Integer) view.getTag();
            //体裁
            if (tagId >= 200) {
                resetOptionStyles(typeContainer);
                highlightOption(view);
                int index = tagId - 200;
                if (index < typeOptions.size()) {
                    KeyValue keyValue = typeOptions.get(index);
                    if (keyValue != null) {
                        typeId = keyValue.getValue();
                    }
                }
            } else if (tagId >= 100) {
                //年级
                resetOptionStyles(gradeContainer);
                highlightOption(view);
                int index = tagId - 100;
                if (index < gradeOptions.size()) {
                    KeyValue keyValue = gradeOptions.get(index);
                    if (keyValue != null) {
                        gradeId = keyValue.getValue();
                    }
                }
            }
        }
    };
    /**
     * List positions are offset by one: position 0 is ignored and position n opens articles[n-1].
     * For example, position 1 opens the first article.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (articles.size() > (position-1) && position != 0) {
                SelnoNexItem item = articles.get(position-1);
                if (item != null) {
                    Intent intent = new Intent(activity, SelnonexContentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("id", item.getId());
                    bundle.putString("name", item.getName());
                    // The item's own level is passed, which may differ from the list's current level.
                    bundle.putString("level", item.getLevel());
                    bundle.putString("writer", item.getWriter());
                    bundle.putString("wordid", item.getWordId());
                    bundle.putString("type", item.getType());
                    bundle.putString("grade", item.getGrade());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Unselected look: a 1px light-grey stroke on a light fill with rounded corners.
     * highlightOption applies the selected look to the same drawable.
     */
    private void applyOptionStyle(TextView textView, GradientDrawable drawable) {
        drawable.setStroke(1, Color.parseColor("#e6e6e6"));
        drawable.setColor(Color.parseColor("#f5f5f5"));
        drawable.setCornerRadius(10);// 设置圆角
        drawable.setShape(GradientDrawable.RECTANGLE);
        textView.setBackground(drawable);
    }

    /**
     * Assumes every TextView child has a GradientDrawable background, as addOptionViews sets. The
     * existing drawable is restyled in place rather than replaced.
     */
    private void resetOptionStyles(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i=0; i<count; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof TextView) {
                TextView textView = (TextView)view;
                GradientDrawable drawable = (GradientDrawable)textView.getBackground();
                applyOptionStyle(textView, drawable);
            }
        }
    }

    /**
     * The tag uses the original index i, so skipping a null entry does not shift later tags away
     * from their list positions. Sizes are given in dp and scaled by density, which updateDensity
     * must already have set. For example, a density of 2 gives 200x80 px options.
     */
    private void addOptionViews(List<KeyValue> options, ViewGroup viewGroup, int type) {
        int count = options.size();
        for (int i=0; i<count; i++) {
            KeyValue keyValue = options.get(i);
            if (keyValue == null) {
                continue;
            }
            TextView tv = new TextView(this);
            tv.setOnClickListener(optionClickListener);
            tv.setWidth((int)(100 * density));
            tv.setHeight((int)(40 * density));
            tv.setTag(type + i);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(ContextCompat.getColor(activity, R.color.black));
            tv.setTextSize(15);
            tv.setText(keyValue.getKey());
            GradientDrawable myGrad = new GradientDrawable();
            applyOptionStyle(tv, myGrad);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMarginEnd(20);
            tv.setLayoutParams(layoutParams);
            viewGroup.addView(tv);
        }
    }

    /**
     * Runs one GET for the current search text, gradeId, typeId, level and page. The success
     * callback merges the results into articles, rebuilds the adapter and moves page, level and
     * loadingMore on. It may also call itself again to continue at level "3".
     */
    private void loadSelnonex() {
        String search = searchInput.getText().toString().trim();
        if (NetworkUtils.isNetworkAvailable(activity)) {
            showLoading("正在加载...");
            RequestParams requestParams = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));

            String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
            SelnoNexListRequest request = new SelnoNexListRequest(domain, requestParams, search, gradeId, typeId, level, page);
            HttpHelper.get(request.requestList(), tag, new ResponseCallback.StringCallback() {
                @Override
                public void onFailure(Call call, Exception e) {
                    // A cancelled call returns silently, without dismissing the loading indicator
                    // or showing a message.
                    if (!call.isCanceled()) {
                        dismissLoading();
                        GlobalToast.showMessage(activity, "没有找到，再试试吧！");
                    }
                }
                @Override
                public void onSuccess(String s, Call call) {
                    if (call.isCanceled()) {
                        return;
                    }
                    // This local list shadows the outer search-text variable.
                    List<SelnoNexItem> search = request.parseList(s);
                    dismissLoading();
                    if (search != null && search.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        // A fresh search replaces the list, and a load-more appends to it.
                        if (!loadingMore) {
                            articles.clear();
                        }
                        for (SelnoNexItem loaded : search) {
                            // Each item is stamped with the level it was fetched under, because
                            // after the switch to level "3" the list holds items from both levels.
                            loaded.setLevel(level);
                        }
                        articles.addAll(search);
                        // A new adapter is built on each load, with the current level.
                        SelnonexListAdapter adapter = new SelnonexListAdapter(SelnonexListActivity.this, articles, level);
                        listView.setAdapter(adapter);

                        // A page with fewer than 50 items is the last one for its level. For
                        // example, if level 4 page 1 returns 30 items, the level becomes "3", page
                        // becomes 1 and loadingMore becomes true. Level 3 is then fetched at once
                        // if fewer than 10 articles are shown, and otherwise on the next pull-up.
                        if (search.size() < 50) {
                            //级别4已加载完，改为加载级别3
                            if (level.equals("4")) {
                                level = "3";
                                listView.setPullLoadEnable(true);
                                page = 1;
                                loadingMore = true;
                                listView.setFootText("上拉查看更多");
                                if (articles.size() < 10) {
                                    loadSelnonex();
                                }
                            } else {
                                // A short page at level "3" ends paging for this search.
                                listView.setPullLoadEnable(false);
                                loadingMore = false;
                                listView.setFootText("全部更新完成");
                            }
                        } else {
                            // A full page of 50 means more may follow, so the next pull-up asks
                            // for page + 1 at the same level.
                            listView.setPullLoadEnable(true);
                            page++;
                            loadingMore = true;
                            listView.setFootText("上拉查看更多");
                        }
                    } else {
                        // An empty level-4 result with fewer than 10 items shown, or while paging,
                        // falls back to page 1 of level 3. loadingMore is left as it is.
                        if (level.equals("4") && (articles.size() < 10 || loadingMore)) {
                            level = "3";
                            page = 1;
                            loadSelnonex();
                        }else {
                            // Reached for an empty level-3 page, or for an empty level-4 page
                            // while 10 or more items are shown and no paging is in progress.
                            // Because level 3 never falls back further, the recursion stops here.
                            GlobalToast.showMessage(activity, "没有啦！");
                        }
                    }
                }
            });
        } else {
            GlobalToast.showMessage(activity, "请连接网络");
        }

    }

    /**
     * List order defines the popup tag indices, and the values are the gradeId strings sent to the
     * server. The "" entry means all grades. The list is built only while null.
     */
    private void initGradeOptions() {
        if (gradeOptions == null) {
            gradeOptions = new ArrayList<KeyValue>();
            gradeOptions.add(new KeyValue("全部年级", ""));
            gradeOptions.add(new KeyValue("一年级", "11"));
            gradeOptions.add(new KeyValue("二年级", "12"));
            gradeOptions.add(new KeyValue("三年级", "13"));
            gradeOptions.add(new KeyValue("四年级", "14"));
            gradeOptions.add(new KeyValue("五年级", "15"));
            gradeOptions.add(new KeyValue("六年级", "16"));
        }
    }

    /**
     * Computed once, on the first popup. scaledDensity also follows the user's font-size setting.
     */
    private void updateDensity() {
        if (density <= 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            density = displayMetrics.scaledDensity;
        }
    }

    /**
     * Genre values are not in numeric order, and list order alone fixes each option's tag index.
     */
    private void initTypeOptions() {
        if (typeOptions == null) {
            typeOptions = new ArrayList<KeyValue>();
            typeOptions.add(new KeyValue("全部体裁", ""));
            typeOptions.add(new KeyValue("写人", "11"));
            typeOptions.add(new KeyValue("叙事", "12"));
            typeOptions.add(new KeyValue("写景", "13"));
            typeOptions.add(new KeyValue("游记", "31"));
            typeOptions.add(new KeyValue("看图", "34"));
            typeOptions.add(new KeyValue("想象", "35"));
            typeOptions.add(new KeyValue("话题", "36"));
            typeOptions.add(new KeyValue("议论文", "15"));
            typeOptions.add(new KeyValue("说明文", "16"));
            typeOptions.add(new KeyValue("读后感", "21"));
        }
    }

    /**
     * The list never pull-refreshes, and it starts with pull-to-load enabled.
     */
    @Override
    protected void findViews() {
        leftButton = (ImageView) findViewById(R.id.head_left);
        titleView = (TextView) findViewById(R.id.head_title);
        rightButton = (ImageView) findViewById(R.id.head_right);
        confirmButton = (ImageButton) findViewById(R.id.confirmButton);
        listView = (XListView) findViewById(R.id.selnonexListView);
        searchInput = (EditText) findViewById(R.id.contentEdit);
        favoriteView = (TextView) findViewById(R.id.selnonexFavoriteView);
        categoryView = (TextView) findViewById(R.id.selnonexCategoryView);
        sucaiView = (TextView) findViewById(R.id.selnonexSucaiView);
        jiqiaoView = (TextView) findViewById(R.id.zuowenjiqiaoView);

        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);
        listView.setFootText("上拉查看更多");
    }

    @Override
    protected void readArguments(Bundle bundle) {

    }

    /**
     * Sets the starting search state only. No request is made until the user searches or opens the
     * favorites.
     */
    @Override
    protected void loadData() {

        articles = new ArrayList<SelnoNexItem>();

        initGradeOptions();
        initTypeOptions();

        page = 1;
        level = "4";
        gradeId = "";
        typeId = "";

    }

    @Override
    protected void initViews() {
        titleView.setText("作文大全");
        rightButton.setVisibility(View.GONE);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.tool_selnonex_activity);
    }

    @Override
    protected void bindListeners() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
        favoriteView.setOnClickListener(this);
        jiqiaoView.setOnClickListener(this);
        sucaiView.setOnClickListener(this);
        categoryView.setOnClickListener(this);
        // A pull-up fetches only while loadingMore is true, which loadSelnonex sets when a further
        // page or level may exist.
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }
            @Override
            public void onLoadMore() {
                if (loadingMore) {
                    loadSelnonex();
                } else {
                    listView.setFootText("全部更新完成");
                }
            }
        }, LIST_KEY);
    }

    /**
     * Builds a new popup and new option views on each call, so earlier highlights are not shown
     * again, although gradeId and typeId keep their last values. The activity window is dimmed to
     * 0.7 alpha while the popup is open, and the dismiss listener restores it.
     */
    @SuppressLint("InflateParams")
    private void showSearchPopup() {

        updateDensity();

        LayoutInflater inflater = LayoutInflater.from(this);
        View categoryView = inflater.inflate(R.layout.pop_selnonex_search, null, false);
        popupWindow = new PopupWindow(categoryView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);

        typeContainer = (ViewGroup) categoryView.findViewById(R.id.typeView);
        gradeContainer = (ViewGroup) categoryView.findViewById(R.id.gradeView);
        Button startSearchButton = (Button) categoryView.findViewById(R.id.startSearchButton);
        startSearchButton.setOnClickListener(searchClickListener);

        // The offsets 100 and 200 must match the ranges decoded in optionClickListener.
        addOptionViews(gradeOptions, gradeContainer, 100);
        addOptionViews(typeOptions, typeContainer, 200);

        // Dims the whole activity window behind the popup; onDismiss sets it back to full alpha.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(params);

        popupWindow.showAtLocation(categoryView, Gravity.BOTTOM, 0, 0);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 1f;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                activity.getWindow().setAttributes(params);
            }
        });
    }

    /**
     * The keyword search hides the keyboard, and it only runs for text of 1 to 6 characters after
     * trimming. It clears both filters and restarts at page 1 of level "4". Empty text does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirmButton:
                searchInput.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                String keyword = searchInput.getText().toString().trim();
                if (StringUtils.isNotEmpty(keyword)) {
                    if (keyword.length() > 6) {
                        GlobalToast.showMessage(activity, "最多不超过6个字符！");
                        break;
                    }
                    loadingMore = false;
                    page = 1;
                    level = "4";
                    gradeId = "";
                    typeId = "";
                    loadSelnonex();
                }
                break;
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.selnonexCategoryView:
                showSearchPopup();
                break;
            case R.id.selnonexFavoriteView:
                // Favorites are stored as one string of JSON objects separated by "|". A parse
                // error stops the loop and keeps the items read before it. Favorites are not
                // paged, so pull-to-load is turned off, and the adapter gets the current level.
                String selnonexFavorite = AppConfig.getInstance().getString("selnonexFavorite");
                if (StringUtils.isNotEmpty(selnonexFavorite) && selnonexFavorite.length() > 1) {
                    String[] starts = selnonexFavorite.split("\\|");
                    articles.clear();
                    try {
                        for (String item : starts) {
                            JSONObject json = new JSONObject(item);
                            SelnoNexItem selnonex = new SelnoNexItem();
                            selnonex.setName(json.getString("name"));
                            selnonex.setId(json.getString("zuowenid"));
                            selnonex.setLevel(json.getString("level"));

                            selnonex.setType(json.getString("typeid"));
                            selnonex.setWordId(json.getString("wordid"));
                            selnonex.setGrade(json.getString("gradeid"));

                            articles.add(selnonex);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (articles.size() > 0) {
                        listView.setPullLoadEnable(false);
                        listView.setVisibility(View.VISIBLE);
                        SelnonexListAdapter adapter = new SelnonexListAdapter(this, articles, level);
                        listView.setAdapter(adapter);
                    }
                } else {
                    GlobalToast.showMessageWithDuration(activity, "没有收藏的作文", 2000);
                }


                break;
            case R.id.selnonexSucaiView:
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    Intent intent = new Intent(activity, SelnonexMenuListActivity.class);
                    Bundle bundle = new Bundle();
                    // The material view sends typeID "2", and the tips view below sends "1".
                    bundle.putString("typeID", "2");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    GlobalToast.showMessage(activity, "请连接网络");
                }
                break;
            case R.id.zuowenjiqiaoView:
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    Intent intent = new Intent(activity, SelnonexMenuListActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("typeID", "1");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    GlobalToast.showMessage(activity, "请连接网络");
                }
                break;
            default:
                break;
        }
        // The base class also receives every click after this switch.
        super.onClick(v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (articles != null) {
            articles.clear();
        }
        articles = null;
        if (gradeOptions != null) {
            gradeOptions.clear();
        }
        gradeOptions = null;
        if (typeOptions != null) {
            typeOptions.clear();
        }
        typeOptions = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Selected look: a thicker 3px blue stroke on the same drawable that applyOptionStyle sets.
     */
    private void highlightOption(TextView textView) {
        GradientDrawable drawable = (GradientDrawable)textView.getBackground();
        drawable.setStroke(3, Color.parseColor("#0099ff"));
        drawable.setColor(Color.parseColor("#f5f5f5"));
        drawable.setCornerRadius(10);// 设置圆角
        drawable.setShape(GradientDrawable.RECTANGLE);
        textView.setBackground(drawable);
    }

    /**
     * Reverse lookup from a grade id to its label, returning "" when nothing matches. An id of ""
     * returns "全部年级".
     */
    public String getGradeName(String id) {
        for(KeyValue k : gradeOptions) {
            if (k.getValue().equals(id)) {
                return k.getKey();
            }
        }
        return "";
    }

    /**
     * Reverse lookup from a genre id to its label, returning "" when nothing matches. An id of ""
     * returns "全部体裁".
     */
    public String getTypeName(String id) {
        for(KeyValue k : typeOptions) {
            if (k.getValue().equals(id)) {
                return k.getKey();
            }
        }
        return "";
    }
}
