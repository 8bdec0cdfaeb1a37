/*
 * Opens the WX list screen under Robolectric with an id URL and a title, against a server that is
 * started once for the class. It checks the header and the first catalogue button, switches lists
 * with that button, and taps the first article. That tap must start H5Activity with the article's
 * URL, which the server must answer with 200. The first row's cover image must also load.
 */
package com.mibevel.PrimaryClassPhone.bookself.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.bookself.BookShelfTest;
import com.mibevel.PrimaryClassPhone.tool.html5.H5Activity;

import server.AppServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXListActivityTest {

    /**
     * Shared by every test in the class: started before the first test and stopped after the last.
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

    /**
     * Yields "" while the adapter is missing or empty, so the polled conditions can run before the
     * data arrives instead of throwing.
     */
    private static String first(ListView list) {
        return list.getAdapter() == null || list.getAdapter().getCount() == 0 ? ""
                : ((WXListItem) list.getAdapter().getItem(0)).getTitle();
    }

    @Test
    public void theCatalogueButtonsSwitchListsAndAnArticleOpensInH5() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXListActivity.class)
                .putExtra("id", "http://wap.shelfapp.example/wx").putExtra("title", "家校共育");
        WXListActivity page = Robolectric.buildActivity(WXListActivity.class, intent).setup().get();
        ListView list = (ListView) page.findViewById(R.id.listView);
        BookShelfTest.waitFor(() -> first(list).equals("怎样陪孩子写作业"));
        assertEquals("家校共育", ((TextView) page.findViewById(R.id.head_title)).getText().toString());
        assertEquals("学习方法", ((TextView) page.findViewById(R.id.catelgoButton1)).getText().toString());

        // The list reloads asynchronously, so the test waits for the new first title before it
        // asserts that title.
        page.findViewById(R.id.catelgoButton1).performClick();
        BookShelfTest.waitFor(() -> first(list).equals("预习的三个步骤"));
        assertEquals("预习的三个步骤", first(list));

        list.performItemClick(null, 0, 0);
        Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), article.getComponent().getClassName());
        assertEquals("http://wap.shelfapp.example/wx/a2.html", article.getStringExtra("url"));
        assertEquals(200, ((HttpURLConnection) new URL(article.getStringExtra("url")).openConnection()).getResponseCode());
        // Builds a row with no view to reuse. Its cover is set later, so the test polls for the
        // drawable.
        ImageView cover = list.getAdapter().getView(0, null, list).findViewById(R.id.imageView);
        BookShelfTest.waitFor(() -> cover.getDrawable() != null);
        assertNotNull(cover.getDrawable());
    }
}
