/*
 * Shows the catalog of one book fetched from the server and opens a web page for the entry tapped.
 * readArguments takes editionId and a Book from saved state or intent extras. initData sets the
 * title and calls loadContents, whose callback stores the parsed entries in items and binds them
 * through TingxieContentsAdapter. The item click listener reads the same items list by position
 * and passes a URL from buildContentsUrl to H5Activity. The grade code built from the book's grade
 * id and part code is shared by the request and the URL.
 */
package com.mibevel.PrimaryClassPhone.tool.tingxie;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.tool.html5.H5Activity;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.NetworkUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;
import app.book.Book;
import okhttp3.Call;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TingxieContentsActivity extends BaseActivity {
    private ImageView headLeftImage;
    private TextView titleText;
    private ListView listView;

    private Book book;
    private String editionId;
    /**
     * Set only by a successful catalog load. The adapter and the click listener both index this
     * one list, so list positions match entries.
     */
    private List<ContentsItem> items;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ContentsItem item = items.get(position);
            Intent intent = new Intent(activity, H5Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", "听写助手");
            // The page title is fixed, and only the url depends on the tapped entry.
            bundle.putString("url", buildContentsUrl(item.title));
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    /**
     * Maps the book name to a part suffix. A name containing 上 gives "a", otherwise one containing
     * 下 gives "b", else the result is empty. 上 is tested first, so a name holding both yields "a".
     */
    private String getPartCode(String bookName) {
        if(bookName.contains("上")) {
            return "a";
        }
        else if(bookName.contains("下")) {
            return "b";
        }
        return "";
    }

    /**
     * Takes the four characters starting at the first "20" in the name. For example, "语文2019上"
     * gives index 2 and length 7 ≥ 6, so the result is "2019". A name without "20", or with "20"
     * fewer than four characters from the end, gives an empty string.
     */
    private String getYear(String bookName) {
        if(!bookName.contains("20")) {
            return "";
        }
        int yIndex = bookName.indexOf("20");
        int length = bookName.length();
        if(length >= yIndex + 4) {
            return bookName.substring(yIndex,yIndex+4);
        }
        return "";
    }

    private void loadContents() {
        // Without a network, only a toast is shown and no request or dialog is started.
        if(!NetworkUtils.isNetworkAvailable(activity)) {
            GlobalToast.showText(activity, R.string.global_no_internet);
            return;
        }

        showLoadingDialog("正在加载...");
        // Grade id followed by the part code: grade 3 with a name containing 上 gives "3a".
        String gName = book.getGradeId() + getPartCode(book.getBookName());

        // Each load hands a new random long to MyApplication.getRequestParams.
        RequestParams params =  MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
        String hostName = this.getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
        final MuluRequest request = new MuluRequest(hostName, params, gName, editionId);
        HttpHelper.get(request.requestCatalog(), requestTag,
                new ResponseCallback.StringCallback() {
                    @Override
                    public void onFailure(Call call, Exception exception) {
                        // A canceled call returns before touching the dialog or the activity, so
                        // nothing is shown for it.
                        if (call.isCanceled()) {
                            return;
                        }
                        dismissLoadingDialog();
                        GlobalToast.showMessage(activity, "出问题了，请重试");
                    }

                    @Override
                    public void onSuccess(String catalog, Call call) {
                        if (call.isCanceled()) {
                            return;
                        }
                        //解析目录
                        List<ContentsItem> items = request.parseCatalog(catalog);
                        dismissLoadingDialog();
                        if (items != null) {
                            TingxieContentsActivity.this.items = items;
                            setupAdapter();
                        } else {
                            GlobalToast.showMessage(activity, "出问题了，请重试");
                        }
                    }
                });
    }

    /**
     * Builds the web page address from the TING_URL resource plus title, eid, gname, year and gid
     * parameters. It uses the same grade code as loadContents, and getYear may contribute an empty
     * year.
     */
    private String buildContentsUrl(String title) {
        Map<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("eid", editionId);
        String gName = book.getGradeId() + getPartCode(book.getBookName());
        params.put("gname", gName);
        params.put("year", getYear(book.getBookName()));
        params.put("gid", book.getGradeId() + "");
        String tingxieUrl = this.getResources().getString(R.string.TING_URL);
        return StringUtils.buildUrl(tingxieUrl, params, "UTF-8");
    }

    /**
     * Clearing items also empties the list the adapter holds, since both share one object.
     */
    private void releaseData() {
        book = null;
        if(items != null) {
            items.clear();
        }
        items = null;
        book = null;
    }

    //加载适配器
    private void setupAdapter() {
        TingxieContentsAdapter adapter = new TingxieContentsAdapter(this, items);
        listView.setAdapter(adapter);
    }

    /**
     * Saved state wins over intent extras, and both use the keys written in onSaveInstanceState
     * and by the caller that starts this activity. With neither present, editionId and book stay
     * null.
     */
    @Override
    protected void readArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            editionId = savedInstanceState.getString("editionId");
            book = (Book) savedInstanceState.getSerializable("book");
        } else {
            final Bundle extras = getIntent().getExtras();

            if (extras != null) {
                editionId = extras.getString("editionId");
                book = (Book) extras.getSerializable("book");
            }
        }
    }

    @Override
    protected void initViews() {
        headLeftImage = (ImageView) findViewById(R.id.head_left);
        titleText = (TextView) findViewById(R.id.head_title);
        listView = (ListView) findViewById(R.id.listView);
    }

    @Override
    protected void afterViews() {

    }

    @Override
    protected void initData() {
        // Relies on book from readArguments and titleText from initViews being set before this
        // runs.
        titleText.setText(book.getBookName());

        listView.setVisibility(View.VISIBLE);
        //异步去加载
        loadContents();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.tingxie_contents_activity);
    }

    @Override
    protected void bindListeners() {
        headLeftImage.setOnClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onClick(View v) {
        // The back arrow leaves through onBackPressed, and super.onClick still runs for every
        // view.
        if (v.getId() == R.id.head_left) {
            onBackPressed();
        }
        super.onClick(v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("editionId", editionId);
        // The Book goes in as a Serializable so readArguments can cast it back after recreation.
        outState.putSerializable("book", book);
    }

}
