/*
 * Shows one of two composition menus, chosen by typeId "1" or "2", as an expandable list with
 * every group open. The menu JSON is read from a per-type cache file if one exists; otherwise it
 * is fetched over HTTP, written to that file, and then shown. parseMenuJson turns the flat "list"
 * array into groups of consecutive entries with the same "class", and
 * SelnonexMenuExpandableAdapter and the child click listener both use that same grouped list.
 * Tapping an entry opens SelnonexMenuContentActivity with the entry's id, title and content.
 */
package com.mibevel.PrimaryClassPhone.tool.selnonex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;
import app.log.Log;
import app.selnonex.SelnoNexInfoRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelnonexMenuListActivity extends BaseActivity {

    private ImageView headLeftView;
    private TextView headTitleView;
    private ImageView headRightView;

    private ExpandableListView menuListView;
    /**
     * A list of ArrayLists of JSONObject built by parseMenuJson; the adapter gets this same
     * object, so clearing it also empties what the adapter reads.
     */
    private List groupedItems;

    /**
     * Chooses the cache file, the header title and the request type.
     */
    private String typeId;
    private String cacheFilePath;


    @Override
    protected void readArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            typeId = savedInstanceState.getString("typeID");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                typeId = bundle.getString("typeID");
            }
        }
    }

    @Override
    protected void initViews() {
        headLeftView = (ImageView) findViewById(R.id.head_left);
        headTitleView = (TextView) findViewById(R.id.head_title);
        headRightView = (ImageView) findViewById(R.id.head_right);

        menuListView = (ExpandableListView) findViewById(R.id.listView);
    }

    @Override
    protected void initFilePath() {
        // Only typeId "1" and "2" set a path; any other value leaves cacheFilePath null.
        if (typeId.equals("1")) {
            cacheFilePath = StorageUtils.getCachePath() + File.separator + "selnonex_jiqiao.txt";
        } else if (typeId.equals("2")) {
            cacheFilePath = StorageUtils.getCachePath() + File.separator + "selnonex_sucai.txt";
        }
    }

    @Override
    protected void initData() {
        // Relies on typeId and cacheFilePath already being set, because it chooses the header and
        // the cache file from them.
        if (typeId.equals("1")) {
            headTitleView.setText("作文技巧");
        } else if (typeId.equals("2")) {
            headTitleView.setText("作文素材");
        }
        headRightView.setVisibility(View.GONE);

        // use the cached menu if present, otherwise fetch it
        File file = new File(cacheFilePath);
        if (file.exists()) {
            String menuInfo = null;
            try {
                menuInfo = FileUtils.readFileToString(cacheFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A cache file whose content is one character or less shows nothing. Because the file
            // exists, no network fetch is tried either.
            if (StringUtils.isNotEmpty(menuInfo) && menuInfo.length() > 1) {
                this.groupedItems = this.parseMenuJson(menuInfo);
                this.showMenu();
            }
        } else {
            this.loadMenuFromNetwork();
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.tool_selnonex_menu_activity);
    }

    @Override
    protected void bindListeners() {
        headLeftView.setOnClickListener(this);
        headRightView.setOnClickListener(this);
        menuListView.setOnChildClickListener(childClickListener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_left) {
            // The back arrow closes this screen; the click is still passed on to the base class.
            onBackPressed();
        }
        super.onClick(v);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (groupedItems != null) {
            // Clearing the list also empties what the adapter reads, since the adapter holds the
            // same object.
            groupedItems.clear();
        }
        groupedItems = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "typeID" key that readArguments reads back.
        outState.putString("typeID", typeId);
    }


    private void loadMenuFromNetwork() {
        // Returns at once when offline or finishing, so no loading dialog is shown and the screen
        // stays empty.
        if (!NetworkUtils.isNetworkAvailable(activity) || activity.isFinishing()) {
            return;
        }
        showLoading("正在加载...");
        // A random long is passed to getRequestParams for each request.
        final RequestParams params = MyApplication.getRequestParams(""
                + new Random().nextLong());
        final String domainUrl = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
        final SelnoNexInfoRequest request = new SelnoNexInfoRequest(domainUrl, params, this.typeId);

        HttpHelper.get(request.requestInfo(), tag, new ResponseCallback.StringCallback() {

            @Override
            public void onFailure(okhttp3.Call call, Exception e) {
                // A cancelled call skips all UI work, including hiding the loading dialog.
                if (call.isCanceled()) {
                    return;
                }
                dismissLoading();
                GlobalToast.showMessage(activity, "没有找到，再试试吧！");
            }

            @Override
            public void onSuccess(String body, okhttp3.Call call) {
                if (call.isCanceled()) {
                    return;
                }
                String menuInfo = request.parseInfo(body);
                dismissLoading();
                Log.info(tag, menuInfo);

                if (StringUtils.isNotEmpty(menuInfo)) {
                    // The old cache is deleted before the new text is written. The menu is parsed
                    // and shown whether or not the write succeeded, so a failed write only means
                    // the next visit fetches again.
                    FileUtils.deleteRecursively(cacheFilePath);
                    boolean didWriteMenuString = FileUtils.writeStringToFile(
                            cacheFilePath, menuInfo);
                    if (didWriteMenuString) {
                        Log.info(tag, "string 文件写入成功");
                    }
                    SelnonexMenuListActivity.this.groupedItems = parseMenuJson(menuInfo);
                    SelnonexMenuListActivity.this.showMenu();
                }
            }

        });
    }


    /**
     * 解析目录
     */
    private List parseMenuJson(String menuInfo) {
        // Returns null if the JSON fails to parse or has no "list" array, and an empty list if
        // "list" is empty. Only neighbouring entries are compared, so classes A,A,B give
        // [[A,A],[B]], but A,B,A give three groups.
        List returnItems = null;
        try {
            JSONObject jsonObject = new JSONObject(menuInfo);
            JSONArray items = jsonObject.getJSONArray("list");

            List localArray = new ArrayList();
            returnItems = new ArrayList();
            // group consecutive items sharing the same "class"
            int count = items.length();
            for (int ix = 0; ix < count; ) {
                JSONObject item = items.getJSONObject(ix);
                // Trace for A,A,B: ix 0 starts [A0]; ix 1 matches the class before it and gives
                // [A0,A1]; ix 2 is last, its class differs, so [A0,A1] is added, a new [B2] is
                // started, and that is added too. A single item goes through the final else branch
                // and becomes one group.
                if ((ix + 1) < count) {
                    if ((ix - 1) < 0) {
                        localArray = new ArrayList();
                        localArray.add(item);
                    } else {
                        JSONObject preItem = items.getJSONObject(ix - 1);
                        String preClass = preItem.getString("class");
                        String currClass = item.getString("class");
                        if (preClass.equals(currClass)) {
                            localArray.add(item);
                        } else {
                            returnItems.add(localArray);
                            localArray = new ArrayList();
                            localArray.add(item);
                        }
                    }
                } else {
                    if ((ix - 1) >= 0) {
                        JSONObject preItem = items.getJSONObject(ix - 1);
                        String preClass = preItem.getString("class");
                        String currClass = item.getString("class");
                        if (preClass.equals(currClass)) {
                            localArray.add(item);
                            if ((count - 1) == ix) {
                                returnItems.add(localArray);
                            }
                        } else {
                            returnItems.add(localArray);
                            localArray = new ArrayList();
                            localArray.add(item);
                            if ((ix + 1) == count) {
                                returnItems.add(localArray);
                            }
                        }
                    } else {
                        localArray.add(item);
                        returnItems.add(localArray);
                    }
                }
                ix++;
            }


        } catch (Exception e) {
            e.printStackTrace();
            returnItems = null;
        }
        return returnItems;
    }


    /**
     * Reads "zuowenid", "title" and "content" in that order; a missing key stops reading, so the
     * later values stay "". Nothing opens unless content is non-empty. Returning false leaves the
     * click unconsumed.
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id) {

            List subItems = (ArrayList) SelnonexMenuListActivity.this.groupedItems.get(groupPosition);
            if (subItems != null) {
                JSONObject item = (JSONObject) subItems.get(childPosition);
                Intent intent = new Intent(SelnonexMenuListActivity.this.activity,
                        SelnonexMenuContentActivity.class);
                Bundle bundle = new Bundle();

                String title = "";
                String content = "";
                String selnonexId = "";
                try {
                    selnonexId = item.getString("zuowenid");
                    title = item.getString("title");
                    content = item.getString("content");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (StringUtils.isNotEmpty(content)) {
                    bundle.putString("zuowenid", selnonexId);
                    bundle.putString("content", content);
                    bundle.putString("title", title);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }

            return false;
        }
    };


    private void showMenu() {
        // A null or empty grouping leaves the list without an adapter.
        if (this.groupedItems == null || this.groupedItems.size() < 1) {
            return;
        }
        SelnonexMenuExpandableAdapter adapter = new SelnonexMenuExpandableAdapter(activity,
                this.groupedItems);
        this.menuListView.setAdapter(adapter);

        int groupCount = adapter.getGroupCount();
        // Every group is expanded once the adapter is set, so the whole menu shows at once.
        for (int ix = 0; ix < groupCount; ix++) {
            this.menuListView.expandGroup(ix);
        }
    }


}
