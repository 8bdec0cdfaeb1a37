/*
 * Drives the goods shop screens under Robolectric against a local AppServer started once for the
 * class. It covers the store list with paging and subject/grade filtering, the detail page with
 * its login gate, ordering and trial download, and the category picker that returns a chosen id.
 * Results arrive asynchronously, so each step that depends on the server goes through waitFor,
 * which sleeps and drains the main looper until a condition holds. Shared settings live in the
 * AppConfig singleton and in the login flag on MyApplication, so each test writes the values it
 * relies on before building its activity. The database helper is closed after every test.
 */
package com.mibevel.PrimaryClassPhone.goods;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.download.BookDownloadService;
import com.mibevel.PrimaryClassPhone.book.download.BookUnitValidator;
import com.mibevel.PrimaryClassPhone.book.english.EnglishActivity;
import com.mibevel.PrimaryClassPhone.goods.adapter.CategoryAdapter;
import com.mibevel.PrimaryClassPhone.login.RegisterActivity;
import com.mibevel.PrimaryClassPhone.main.MyApplication;

import app.book.Book;
import app.database.BookDatabaseHelper;
import app.db2.EditionDao;
import app.db2.GradeDao;
import app.db2.SubjectDao;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;
import server.GoodsEndpoints;

@RunWith(RobolectricTestRunner.class)
public class GoodsShopTest {

    /**
     * Shared by every test in the class and kept between them, so state such as recorded orders
     * carries over; the order test counts only entries added after its own start.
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

    @After
    public void closeDatabase() {
        // Closes the singleton helper's database after each test so the next test does not reuse a
        // connection opened in this one's environment.
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, and stops early once the
        // condition holds. Each round drains queued main-looper work so callbacks posted by
        // background requests run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the loop so a timeout fails the test instead of letting it
        // continue.
        assertTrue(done.getAsBoolean());
    }

    private static String text(View root, int id) {
        // If the id is absent under root, findViewById gives null and getText throws
        // NullPointerException; a view that is not a TextView throws ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void login(boolean loggedIn) {
        // uid and username are written whatever loggedIn is, so login(false) differs from
        // login(true) only in the flag.
        MyApplication.isInitialized = loggedIn;
        AppConfig.getInstance().putString("uid", "2001");
        AppConfig.getInstance().putString("username", "13800000001");
    }

    private static GoodsDetailActivity openDetail(String goodsId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsDetailActivity.class).putExtra("goodsID", goodsId);
        GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class, intent).setup().get();
        // Returns only after the buy view turns visible, which the tests take as the page having
        // loaded; if that never happens, waitFor fails after its timeout.
        waitFor(() -> detail.findViewById(R.id.buyView).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** Clicks a filter grid's cell by its label. */
    private static void pick(GridView grid, String label) {
        // Reads labels from views the adapter builds afresh rather than from the grid's children,
        // so it works whether or not the grid has been laid out.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (label.equals(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString())) {
                // A null view is passed, with position and id both set to i; the grid's item-click
                // listener receives that position.
                grid.performItemClick(null, i, i);
                return;
            }
        }
        // The message is the missing label, so an absent or renamed subject or grade shows up
        // directly in the failure.
        throw new AssertionError(label);
    }

    @Test
    public void storeLoadsPagesFiltersBySubjectAndGradeAndOpensDetail() throws Exception {
        // Empty saved subject and grade, so the store's first request is unfiltered.
        AppConfig.getInstance().putString("subjectID", "");
        AppConfig.getInstance().putString("gradeID", "");
        GoodsStoreActivity store = Robolectric.buildActivity(GoodsStoreActivity.class).setup().get();
        ListView list = store.findViewById(R.id.listView);
        // Waits for the wrapped goods adapter and for the subject table to have rows, so both the
        // first page and the subject names are in place before anything is read or filtered.
        waitFor(() -> list.getAdapter() instanceof HeaderViewListAdapter
                && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != null
                && !SubjectDao.loadAll(new ArrayList<>()).isEmpty());
        ListAdapter goods = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(6, goods.getCount()); // page one: 12 goods, two a row

        // Load more: page two holds the last 2 of 14 goods, and paging ends.
        ListAdapter all = list.getAdapter();
        // The wrapping adapter's last position comes after the goods rows, so this clicks the list
        // footer, which asks for the next page.
        all.getView(all.getCount() - 1, null, list).performClick();
        // 14 goods at two per row make 7 rows, so a row count of 7 shows that page two arrived.
        waitFor(() -> goods.getCount() == 7);
        // The footer's hint text is what shows that paging has ended.
        assertEquals("全部更新完成", text(list, R.id.xlistview_footer_hint));

        // Filter: the popup shows the subjects and grades by name and sends their ids.
        store.findViewById(R.id.topSearchView).performClick();
        // This content view is kept and reused by the later filter steps, so they rely on the
        // store showing the same popup each time the search view is clicked.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pick(popup.findViewById(R.id.subjectGridView), "英语");
        popup.findViewById(R.id.startSearchButton).performClick();
        // 5 English goods at two per row make 3 rows.
        waitFor(() -> goods.getCount() == 3);
        assertEquals("您选择了【英语】", text(store.getWindow().getDecorView(), R.id.searchTipTextView));
        store.findViewById(R.id.topSearchView).performClick();
        // The subject picked before is still selected, so this narrows English to third grade,
        // leaving one row.
        pick(popup.findViewById(R.id.gradeGridView), "三年级");
        popup.findViewById(R.id.startSearchButton).performClick();
        waitFor(() -> goods.getCount() == 1);
        assertEquals("您选择了【英语三年级】", text(store.getWindow().getDecorView(), R.id.searchTipTextView));
        // The chosen grade id is saved to AppConfig under the same key this class presets to start
        // the store already filtered.
        assertEquals("3", AppConfig.getInstance().getString("gradeID"));

        // The single remaining row; its first cell is goods 105, priced at 20.
        View row = goods.getView(0, null, list);
        assertEquals("20元", text(row, R.id.sample0Label));
        row.findViewById(R.id.book0ImageView).performClick();
        // The detail screen is started for a result and carries the goods id in the "goodsID"
        // extra, the same one openDetail sets.
        Intent opened = shadowOf(store).getNextStartedActivityForResult().intent;
        assertEquals(GoodsDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("105", opened.getStringExtra("goodsID"));

        // A request signed with another value is refused and its message shown.
        AppConfig.getInstance().putString("sign", "wrong");
        // A different "sign" value makes the server reject the next request. The finally block
        // restores the value from resources so later tests sign correctly.
        try {
            // The popup's all-courses button makes a new request, which is refused; the assertion
            // checks that the one-row list is left as it was.
            popup.findViewById(R.id.allCourseButton).performClick();
            waitFor(() -> "签名错误".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, goods.getCount());
        } finally {
            AppConfig.getInstance().putString("sign", RuntimeEnvironment.getApplication().getString(R.string.request_sign));
        }
    }

    @Test
    public void aFilterWithNoGoodsEmptiesTheList() throws Exception {
        // Starts the store already filtered to subject 3 by presetting the saved subject id; an
        // empty gradeID leaves the grade open.
        AppConfig.getInstance().putString("subjectID", "3");
        AppConfig.getInstance().putString("gradeID", "");
        GoodsStoreActivity store = Robolectric.buildActivity(GoodsStoreActivity.class).setup().get();
        ListView list = store.findViewById(R.id.listView);
        // Waits on the grade table this time, since this test filters by grade.
        waitFor(() -> list.getAdapter() instanceof HeaderViewListAdapter
                && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != null
                && !GradeDao.loadAll(new ArrayList<>()).isEmpty());
        ListAdapter goods = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(3, goods.getCount()); // the 5 English goods, two a row

        // No English goods for the first grade: the list is emptied.
        store.findViewById(R.id.topSearchView).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // No goods match English and first grade, so the list must empty rather than keep the
        // previous rows.
        pick(popup.findViewById(R.id.gradeGridView), "一年级");
        popup.findViewById(R.id.startSearchButton).performClick();
        waitFor(() -> goods.getCount() == 0);
    }

    @Test
    public void detailShowsGoodsAndBuyingMakesAnUnpaidOrder() throws Exception {
        // Logged out at first, so the first buy attempt goes to registration.
        login(false);
        GoodsDetailActivity detail = openDetail("106");
        View root = detail.getWindow().getDecorView();
        assertEquals("人教版英语【四年级上册】", text(root, R.id.nameText));
        assertEquals("定价20元", text(root, R.id.priceText));
        assertEquals("未购买", text(root, R.id.buyStatusText));
        WebView page = detail.findViewById(R.id.webView);
        // The description page is loaded into the WebView with the goods id as its gid parameter.
        assertEquals("http://wap.shelfapp.example/goods/desc.html?gid=106", shadowOf(page).getLastLoadedUrl());

        // Not logged in: buying asks to register first.
        detail.findViewById(R.id.payButton).performClick();
        // Registration is started for a result, so it is read from the for-result queue.
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(detail).getNextStartedActivityForResult().intent.getComponent().getClassName());

        login(true);
        // ORDERS is shared across the class, so the test records its size here and checks only the
        // entries added after it.
        int orders = GoodsEndpoints.ORDERS.size();
        detail.findViewById(R.id.payButton).performClick();
        // The positive button orders with "ali" and the negative one with "wx", as the entries
        // below show. Each click records an order on the server even though payment then fails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // Each recorded order is uid, goods id and channel, in that order.
        assertArrayEquals(new String[] {"2001", "106", "ali"}, GoodsEndpoints.ORDERS.get(orders));

        detail.findViewById(R.id.payButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Waits on the order count rather than the toast, because the failure toast from the first
        // attempt would already match.
        waitFor(() -> GoodsEndpoints.ORDERS.size() == orders + 2);
        assertArrayEquals(new String[] {"2001", "106", "wx"}, GoodsEndpoints.ORDERS.get(orders + 1));
        // Drains the remaining callbacks so the second failed payment has fully reached the screen
        // before checking it still reads unpaid and set no result.
        ShadowLooper.idleMainLooper();
        assertEquals("未购买", text(root, R.id.buyStatusText));
        assertNull(shadowOf(detail).getResultIntent());
    }

    @Test
    public void paidGoodsShowBought() throws Exception {
        login(true);
        // Marked paid on the server before the page opens, so the first status request already
        // reports it as bought.
        GoodsEndpoints.markPaid("2001", "107");
        GoodsDetailActivity detail = openDetail("107");
        View root = detail.getWindow().getDecorView();
        assertEquals("已购买", text(root, R.id.buyStatusText));
        // Bought goods hide the trial text, and tapping the cover only shows a toast instead of
        // starting a trial.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.tryText).getVisibility());
        detail.findViewById(R.id.coverImage).performClick();
        assertEquals("请返回到我的课堂打开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trialDownloadsTheBookAndOpensItsReader() throws Exception {
        login(true);
        // Goods 101 has no trial, so the cover tap ends in a toast.
        GoodsDetailActivity none = openDetail("101");
        none.findViewById(R.id.coverImage).performClick();
        assertEquals("很遗憾，无法试用", ShadowToast.getTextOfLatestToast());

        GoodsDetailActivity detail = openDetail("105");
        detail.findViewById(R.id.coverImage).performClick();
        // Robolectric only records started services, so the test builds BookDownloadService from
        // the recorded intent to run the download.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BookDownloadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BookDownloadService.class, service).create();
        TextView tryText = detail.findViewById(R.id.tryText);
        // tryText also serves as the download progress label; its final text marks completion.
        waitFor(() -> "下载完成".equals(tryText.getText().toString()));
        // Advances main-looper time by 500 ms so work posted with a delay after the download, here
        // the reader launch, gets to run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent reader = shadowOf(detail).getNextStartedActivity();
        assertEquals(EnglishActivity.class.getName(), reader.getComponent().getClassName());
        Book book = (Book) reader.getSerializableExtra("book");
        assertEquals("3305", book.getBookId());
        // The book's version field holds the downloaded zip's path under a hidden .3305 folder,
        // and the validator checks that the unit at that path is complete.
        assertTrue(book.getVersion().endsWith("/.3305/3305.zip"));
        assertTrue(BookUnitValidator.isUnitComplete(book.getVersion()));
    }

    @Test
    public void categoryTabsShowTheirItemsAndReturnTheChosenId() {
        // Seeds two editions, one subject and one grade into the local tables the category screen
        // lists.
        EditionDao.save("1", "人教版");
        EditionDao.save("2", "北师大版");
        SubjectDao.save("3", "英语");
        GradeDao.save("3", "三年级");
        // An empty VIEW_TAG gives the tab that, as the assertions below show, lists subjects with
        // subject 3 selected.
        AppConfig.getInstance().putString("VIEW_TAG", "");
        AppConfig.getInstance().putString("subjectID", "3");
        AppConfig.getInstance().putString("editionID", "");
        GoodsCategoryActivity category = Robolectric.buildActivity(GoodsCategoryActivity.class).setup().get();
        ListView list = category.findViewById(R.id.categoryListView);
        CategoryAdapter items = (CategoryAdapter) list.getAdapter();
        assertEquals("英语", text(items.getView(0, null, list), R.id.categoryNameTextView));
        assertEquals("3", items.selectedId);

        // Switching to editions lists both of them; editionID is empty, so nothing is selected.
        category.findViewById(R.id.editionButton).performClick();
        assertEquals(2, items.getCount());
        assertEquals("", items.selectedId);
        // Row 1 is the second edition, id "2".
        list.performItemClick(null, 1, 1);
        // The result code is 200, not RESULT_OK. The result carries the chosen edition and an
        // empty subject id, and the screen then finishes.
        assertEquals(200, shadowOf(category).getResultCode());
        Intent result = shadowOf(category).getResultIntent();
        assertEquals("2", result.getStringExtra("editionID"));
        assertEquals("", result.getStringExtra("subjectID"));
        assertTrue(category.isFinishing());

        // The tab last used opens next time.
        GoodsCategoryActivity again = Robolectric.buildActivity(GoodsCategoryActivity.class).setup().get();
        // Row 1 reads the second edition's name only if the new screen opened on the editions tab,
        // which is how reopening the last used tab is checked.
        assertEquals("北师大版", text(((ListView) again.findViewById(R.id.categoryListView)).getAdapter()
                .getView(1, null, list), R.id.categoryNameTextView));
    }
}
