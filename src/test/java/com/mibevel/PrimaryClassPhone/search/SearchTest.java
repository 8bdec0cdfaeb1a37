/*
 * Tests the photo-question search against a local app server. It covers the start screen's history
 * list and camera gating, the camera screen saving a photo and starting SearchResultActivity, and
 * the result screen showing each recognised question in its own WebView. Each question reaches its
 * WebView as a JavaScript displayQ call once the bundled asset page has loaded. Each test logs in
 * under a new username from a running counter, so the server's per-user search count starts at
 * zero. Results are cached as a .txt file next to the .jpg in the search directory, and
 * HistoryStore keeps the records.
 */
package com.mibevel.PrimaryClassPhone.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.data.history.HistoryStore;
import com.mibevel.PrimaryClassPhone.main.MyApplication;

import common.util.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.database.BookDatabaseHelper;
import server.AppServer;
import server.SearchEndpoints;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    static AppServer server;
    /**
     * A static counter, so every test in the class gets a different account.
     */
    static int users;
    String username;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        MyApplication.isInitialized = false;
    }

    @Before
    public void logIn() {
        // The username takes the counter before it is raised and the uid takes it after: with
        // users at 0 the username is "13900000000" and the uid is "71", then "13900000001" and
        // "72".
        username = "1390000000" + users++;
        AppConfig.getInstance().putString("username", username);
        AppConfig.getInstance().putString("uid", "7" + users);
        // The flag stands for being logged in; the camera test clears it to reach the login
        // prompt.
        MyApplication.isInitialized = true;
    }

    @After
    public void close() {
        // Closing the database after each test keeps history records of one test from being read
        // by the next.
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s), then asserts the condition, so a timeout
     * fails right here.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    static File searchFile(String name) {
        return new File(PathUtil.getSearchDir(), name);
    }

    static Intent started(Activity screen, Class<?> next) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static SearchResultActivity result(Intent intent) {
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }

    /** The page's question as the screen hands it to displayQ, once the asset page has loaded. */
    static String shown(WebView page) {
        // The page must first have loaded the asset page. onPageFinished is fired by hand because
        // the shadow WebView loads nothing, and the screen's reply is a second loadUrl with a
        // javascript: URL, which becomes the last loaded URL after idling.
        assertEquals("file:///android_asset/index-MathJax.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return shadowOf(page).getLastLoadedUrl();
    }

    static String displayQ(JSONObject q) throws Exception {
        // Builds the expected call from the four question fields under bold headings. It drops the
        // apostrophe of every "'s" in the whole text, so "Tom's" becomes "Toms", which keeps the
        // single-quoted displayQ argument unbroken.
        return ("javascript:displayQ('<b>【题目】</b><br>" + q.getString("content") + "<br><b>【答案】</b><br>" + q.getString("answer")
                + "<br><b>【解析】</b><br>" + q.getString("analysis") + "<br><b>【知识点】</b><br>" + q.getString("knowledge")).replace("'s", "s") + "')";
    }

    @Test
    public void historyListsEarlierSearchesAndTapShowsTheCachedResult() throws Exception {
        String cached = "{\"questions\":[{\"content\":\"1+1=?\",\"answer\":\"2\",\"analysis\":\"数一数\",\"knowledge\":\"加法\"}]}";
        // A cached result under file name "100" lets the result screen show it without sending the
        // photo to the server.
        Files.write(searchFile("100.txt").toPath(), cached.getBytes(StandardCharsets.UTF_8));
        // The same record is added twice, yet the list below shows one row, so repeats do not
        // become extra entries.
        HistoryStore.addRecord("100", "71");
        HistoryStore.addRecord("100", "71");
        SearchStartActivity start = Robolectric.buildActivity(SearchStartActivity.class).setup().get();
        ListView list = start.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        SearchResultActivity result = result(started(start, SearchResultActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pager = result.findViewById(R.id.viewPaper);
        assertEquals(1, ((ViewGroup) result.findViewById(R.id.titleContainer)).getChildCount());
        assertEquals(displayQ(new JSONObject(cached).getJSONArray("questions").getJSONObject(0)), shown((WebView) pager.getChildAt(0)));
        assertEquals(0, SearchEndpoints.used(username)); // from the cache: not recognised nor counted again
    }

    private static void addBackCamera() {
        // A shadow back-facing camera with a single 640×480 stream configuration, enough for the
        // start screen to find a usable camera.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(camera);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                new StreamConfiguration[] {new StreamConfiguration(0x22, 640, 480, false)},
                new StreamConfigurationDuration[0], new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        // Registered as camera "0" on the shadow CameraManager, which the start screen checks
        // before asking for permission.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", camera);
    }

    @Test
    public void cameraNeedsLoginCameraPermissionAndServerAllowance() throws Exception {
        SearchStartActivity start = Robolectric.buildActivity(SearchStartActivity.class).setup().get();
        // The four clicks that follow each pass one more gate: login, a camera being present, the
        // camera permission, then the server's allowance for the account.
        MyApplication.isInitialized = false;
        start.findViewById(R.id.cameraButton).performClick();
        waitFor(() -> "请在家长中心登录".equals(ShadowToast.getTextOfLatestToast()));

        MyApplication.isInitialized = true;
        start.findViewById(R.id.cameraButton).performClick();
        waitFor(() -> "没有找到摄像头".equals(ShadowToast.getTextOfLatestToast()));

        addBackCamera();
        start.findViewById(R.id.cameraButton).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // asks for the camera permission
        assertNull(shadowOf(start).getNextStartedActivity());

        // Permission is granted on the shadow application, so the next click skips the permission
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Recording five searches for this account makes the server refuse the next one.
        SearchEndpoints.use(username, 5);
        start.findViewById(R.id.cameraButton).performClick();
        waitFor(() -> "您目前没有相关权限".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(start).getNextStartedActivity());

        // A username with no recorded searches passes the allowance check, and the camera screen
        // starts.
        AppConfig.getInstance().putString("username", username + "1");
        start.findViewById(R.id.cameraButton).performClick();
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        started(start, SearchCameraActivity.class);
    }

    @Test
    public void photoIsRecognisedShownPageByPageCachedCountedAndInHistory() throws Exception {
        SearchCameraActivity camera = Robolectric.buildActivity(SearchCameraActivity.class).setup().get();
        // The take button saves a .jpg named by the "fileName" extra of the started intent and
        // finishes the camera screen.
        camera.findViewById(R.id.takeButton).performClick();
        Intent intent = started(camera, SearchResultActivity.class);
        String fileName = intent.getStringExtra("fileName");
        assertTrue(searchFile(fileName + ".jpg").isFile());
        assertTrue(camera.isFinishing());

        SearchResultActivity result = result(intent);
        ViewGroup titles = result.findViewById(R.id.titleContainer);
        waitFor(() -> titles.getChildCount() == 3); // four recognised, three shown
        // The expected questions come from the server's ocr.json under a fixed key.
        JSONArray questions = new JSONObject(new String(Files.readAllBytes(new File(server.getDataDir(), "search/ocr.json").toPath()),
                StandardCharsets.UTF_8)).getJSONObject("d41d8cd98f00b204e9800998ecf8427e").getJSONArray("questions");
        ViewGroup pager = result.findViewById(R.id.viewPaper);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first two pages exist at first; tapping the third title creates the third,
        // which is then the last child of the pager.
        WebView first = (WebView) pager.getChildAt(0), second = (WebView) pager.getChildAt(1);
        assertEquals(displayQ(questions.getJSONObject(0)), shown(first));
        assertEquals(displayQ(questions.getJSONObject(1)), shown(second));
        titles.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView third = (WebView) pager.getChildAt(pager.getChildCount() - 1);
        assertEquals(displayQ(questions.getJSONObject(2)), shown(third));

        // The asset page must define displayQ(str), the function that every javascript: URL
        // checked above calls.
        try (Scanner page = new Scanner(result.getAssets().open("index-MathJax.html"), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("function displayQ(str)"));
        }
        // After a recognised search, the result is cached as a .txt file, the server counts one
        // use, and the history's first record is this search.
        assertTrue(searchFile(fileName + ".txt").isFile());
        waitFor(() -> SearchEndpoints.used(username) == 1);
        assertEquals(fileName, HistoryStore.getRecords().get(0).get("fileName"));
    }

    @Test
    public void unrecognisedPhotoIsRecordedAndDeleted() throws Exception {
        // Bytes that are not a picture, saved as photo "200", must not be recognised as a
        // question.
        try (FileOutputStream out = new FileOutputStream(searchFile("200.jpg"))) {
            out.write("not a question".getBytes(StandardCharsets.UTF_8));
        }
        result(new Intent().putExtra("fileName", "200"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("很遗憾没有收录此题。错误码12006", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed search removes both the photo and any cached result, but the history below
        // still holds a record for it, and the server counts no use.
        assertFalse(searchFile("200.jpg").exists());
        assertFalse(searchFile("200.txt").exists());
        assertEquals("200", HistoryStore.getRecords().get(0).get("fileName"));
        assertEquals(0, SearchEndpoints.used(username));
    }
}
