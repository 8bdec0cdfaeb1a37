/*
 * Robolectric tests of the essay (selnonex) screens against an AppServer shared by the class. The
 * first test covers the keyword and grade/type search list, the essay content page that is filled
 * through JavaScript, and the favourites list. The second covers the two menu screens and the
 * content page their children open. waitFor here never fails by itself, so each wait is followed
 * by an assertion on the same condition. XListView wraps its adapter, and rows() and names()
 * unwrap it to read the data rows.
 */
package com.mibevel.PrimaryClassPhone.tool.selnonex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.utils.StorageUtils;
import com.view.xlist.XListView;

import app.model2.SelnoNexItem;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SelnonexTest {

    /**
     * Started before the first test and stopped after the last.
     */
    private static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds, each advancing the main-looper clock by 20 ms and sleeping 20 ms of
        // real time. The final idle runs whatever is still due.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListAdapter rows(XListView list) {
        // XListView supplies a HeaderViewListAdapter around the real adapter. This returns the
        // inner one, or null before any adapter is set.
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static String names(XListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows(list).getCount(); i++) {
            // Each title is followed by ';', so two rows give, for example, "我的妈妈;我的好朋友;".
            names.append(((SelnoNexItem) rows(list).getItem(i)).getTitle()).append(';');
        }
        return names.toString();
    }

    /** Opens the grade and type popup and taps the options by tag, then starts the search. */
    private static void popupSearch(SelnonexListActivity activity, int... tags) {
        activity.findViewById(R.id.selnonexCategoryView).performClick();
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        for (int tag : tags) {
            // Tags of 200 and above are genre options and lower tags are grade options. For
            // example, 104, 100, 203 taps grade 104, then grade 100, then genre 203.
            ViewGroup options = popup.findViewById(tag >= 200 ? R.id.typeView : R.id.gradeView);
            options.findViewWithTag(tag).performClick();
        }
        popup.findViewById(R.id.startSearchButton).performClick();
    }

    @Test
    public void searchesOpensAnEssayAndKeepsItAsAFavourite() throws Exception {
        SelnonexListActivity activity = Robolectric.buildActivity(SelnonexListActivity.class).setup().get();
        final XListView list = activity.findViewById(R.id.selnonexListView);

        // A keyword search shows level 4, then goes on with level 3.
        ((EditText) activity.findViewById(R.id.contentEdit)).setText("我的");
        // The keyword is searched with the confirm button, not through the popup.
        activity.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> rows(list) != null && rows(list).getCount() == 2);
        assertEquals("我的妈妈;我的好朋友;", names(list));

        // "全部年级" (tag 100) clears the grade picked before it, "全部体裁" (tag 200) the type.
        ((EditText) activity.findViewById(R.id.contentEdit)).setText("");
        // Grade 104 is picked and then cleared by 100, and genre 203 leaves one essay, 美丽的秋天.
        popupSearch(activity, 104, 100, 203);
        waitFor(() -> names(list).equals("美丽的秋天;"));
        assertEquals("美丽的秋天;", names(list));
        // Genre 201 is cleared by 200 and grade 103 is kept, which gives two essays.
        popupSearch(activity, 201, 200, 103);
        waitFor(() -> names(list).equals("我的妈妈;美丽的秋天;"));
        assertEquals("我的妈妈;美丽的秋天;", names(list));

        // Position 1 is the first data row, because the XListView header sits at position 0.
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelnonexContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1001", open.getStringExtra("id"));
        assertEquals("11", open.getStringExtra("type"));
        assertEquals("13", open.getStringExtra("grade"));

        // The essay and the teacher's comment go into the page once it has loaded.
        SelnonexContentActivity essay = Robolectric.buildActivity(SelnonexContentActivity.class, open).setup().get();
        // The content screen's webView field is read directly.
        WebView page = essay.webView;
        assertEquals("file:///android_asset/selnonex.html", shadowOf(page).getLastLoadedUrl());
        // The shadow WebView loads nothing, so the page-finished callback is called by hand; that
        // is what sends the content into the page.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/selnonex.html");
        waitFor(() -> shadowOf(page).getLastEvaluatedJavascript() != null);
        String script = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("setContent(\"我的妈妈有一双大眼睛。<br>"));
        // The script escapes the slash of the closing tag as \/ inside the string.
        assertTrue(script, script.contains("<b>名师点评：<\\/b>抓住了妈妈的特点"));

        essay.findViewById(R.id.head_right).performClick();
        essay.findViewById(R.id.head_right).performClick();
        // After two taps on the header's right button, the stored favourites string splits on '|'
        // into one entry.
        assertEquals(1, AppConfig.getInstance().getString("selnonexFavorite").split("\\|").length);

        // The favourites view fills the same list from storage. The row shows the word count and
        // the grade and genre tags.
        activity.findViewById(R.id.selnonexFavoriteView).performClick();
        assertEquals("我的妈妈;", names(list));
        View row = rows(list).getView(0, null, list);
        assertEquals("200字", ((TextView) row.findViewById(R.id.wordText)).getText().toString());
        assertEquals("三年级  |  写人", ((TextView) row.findViewById(R.id.tagText)).getText().toString());
        list.performItemClick(null, 1, 1);
        assertEquals("1001", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void menusComeFromTheServerOnceAndAChildOpensItsContent() throws Exception {
        SelnonexListActivity activity = Robolectric.buildActivity(SelnonexListActivity.class).setup().get();
        // Each entry view starts a menu screen; the intents are kept and used to build those
        // screens below.
        activity.findViewById(R.id.zuowenjiqiaoView).performClick();
        Intent jiqiao = shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.selnonexSucaiView).performClick();
        Intent sucai = shadowOf(activity).getNextStartedActivity();

        SelnonexMenuListActivity menu = Robolectric.buildActivity(SelnonexMenuListActivity.class, jiqiao).setup().get();
        final ExpandableListView groups = menu.findViewById(R.id.listView);
        waitFor(() -> groups.getExpandableListAdapter() != null);
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));
        // Loading the jiqiao menu leaves a copy in the cache folder under selnonex_jiqiao.txt.
        assertTrue(new File(StorageUtils.getCachePath(), "selnonex_jiqiao.txt").exists());

        // Child 1 of group 0 is turned into a flat list position before clicking; its title is
        // 设置悬念.
        groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 1);
        Intent child = shadowOf(menu).getNextStartedActivity();
        assertEquals("设置悬念", child.getStringExtra("title"));

        // A menu of one item is one group.
        SelnonexMenuListActivity single = Robolectric.buildActivity(SelnonexMenuListActivity.class, sucai).setup().get();
        final ExpandableListView one = single.findViewById(R.id.listView);
        waitFor(() -> one.getExpandableListAdapter() != null);
        assertEquals(1, one.getExpandableListAdapter().getGroupCount());

        // The content screen is built from the child intent. After page-finished it loads a
        // javascript: URL rather than evaluating a script.
        SelnonexMenuContentActivity content = Robolectric.buildActivity(SelnonexMenuContentActivity.class, child).setup().get();
        assertEquals("设置悬念", ((TextView) content.findViewById(R.id.head_title)).getText().toString());
        WebView page = content.findViewById(R.id.wv);
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/selnonex.html");
        assertEquals("javascript:setContent(\"先提出一个问题，让读者想读下去。\")", shadowOf(page).getLastLoadedUrl());
    }
}
