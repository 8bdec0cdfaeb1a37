/*
 * Drives the live-class screens end to end against a local app server. An admin creates a class
 * through ManageRoomActivity. Teachers, listeners and admins then open RoomActivity for that class
 * to load the PPT pages, chat, ask for and grant the microphone, send photos and manage members.
 * Users are switched by writing uid, role, account and nickname into PreferenceUtil before each
 * screen is built, so several RoomActivity instances run side by side in one test. Async work is
 * awaited by polling with waitFor, and settle uses Volley queue events to know when requests are
 * done.
 */
package com.mibevel.PrimaryClassPhone.room.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.base.AppConfig;
import com.base.BaseApplication;
import com.base.PreferenceUtil;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.download.BookDownloadService;
import com.mibevel.PrimaryClassPhone.book.download.DownloadQueue;
import com.mibevel.PrimaryClassPhone.model.room.Room;
import com.mibevel.PrimaryClassPhone.room.adapter.ChatAdapter;
import com.mibevel.PrimaryClassPhone.room.emoji.EmojiGrid;
import com.mibevel.PrimaryClassPhone.room.request.RoomInfoRequest;
import com.mibevel.PrimaryClassPhone.user.CropImageActivity;
import com.util.ClickUtil;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;

import app.book.Book;
import server.AppServer;
import server.RoomEndpoints;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {

    private static AppServer server;
    /**
     * The Robolectric application that services, permissions and started intents are recorded on.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** Volley requests queued and finished on the app's queue. */
    private final AtomicInteger queued = new AtomicInteger();
    /**
     * Compared with queued in settle. JUnit makes a new instance for each test, so both counters
     * start at zero each time.
     */
    private final AtomicInteger finished = new AtomicInteger();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Each test also starts with no rooms on the server, so comingRoom returns the class that
        // test created.
        RoomEndpoints.clear(); // the shelf's tests leave a room 5 minutes away
        // The private static lastClickTime of ClickUtil is zeroed by reflection, so the first
        // click in a test is not measured against a click from an earlier test.
        Field last = ClickUtil.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        // Every request the app adds to its queue raises queued, and every one that ends raises
        // finished; settle waits for the two to meet.
        BaseApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                queued.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                finished.incrementAndGet();
            }
        });
    }

    @After
    public void tearDown() {
        // The room SDK and the download queue are static. Shutting them down after each test keeps
        // the next test from finding a joined room or a pending download.
        RoomSdkManager.exit();
        DownloadQueue.reset();
    }

    /**
     * Polls up to 400 times, 50 ms apart (about 20 s), idling the main looper each round so posted
     * callbacks run. On timeout it returns quietly, so callers assert afterwards.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the app's Volley queue is quiet. */
    private void settle() throws InterruptedException {
        // The wait holds only while some request is still in flight; with nothing queued, 0 <= 0
        // returns at once.
        waitFor(() -> queued.get() <= finished.get());
    }

    /**
     * The tests pair role "1" with listeners, "2" with admins and "3" with the teacher, and the
     * account doubles as the name shown in mic dialogs and member checks.
     */
    static void login(String uid, String role, String account, String nickname) {
        AppConfig prefs = PreferenceUtil.getInstance();
        prefs.putString("uid", uid);
        prefs.putString("roleid", role);
        prefs.putString("username", account);
        prefs.putString("nickname", nickname);
    }

    static AlertDialog dialog() {
        // The latest dialog shown by any screen, or null if none has been shown since the last
        // reset.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A tap more than a second after the last one. */
    static void tap(View view) {
        // Two seconds of shadow clock time clears the one-second gap described above even when
        // calls come back to back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        view.performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** An admin's live-class form, the teacher picked, the name, date and time typed. */
    private ManageRoomActivity fillRoomForm(String name) throws Exception {
        login("9", "2", "13800000002", "管理员");
        ManageRoomActivity page = Robolectric.buildActivity(ManageRoomActivity.class).setup().get();
        // The form is filled only after the room SDK is up and every request the page sent on
        // start has finished.
        waitFor(RoomSdkManager::isInitialized);
        settle();
        ((TextView) page.findViewById(R.id.meeting_name)).setText(name);
        ((TextView) page.findViewById(R.id.meeting_date)).setText("2030-09-07");
        ((TextView) page.findViewById(R.id.meeting_time)).setText("19:00:00");
        // The teacher field opens a list dialog; item 0 must be 王老师, whose uid 1001 the tests
        // later log in with.
        page.findViewById(R.id.meeting_teacher).performClick();
        waitFor(() -> dialog() != null);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("王老师", ((TextView) page.findViewById(R.id.meeting_teacher)).getText().toString());
        return page;
    }

    /** The coming live class as the shelf fetches it. */
    private Room comingRoom() throws Exception {
        List<Room> rooms = new ArrayList<>();
        // Asks for the room of book "3401" and collects each result in the callback. The first
        // result is returned, and get(0) throws if none arrived in time.
        BaseApplication.getInstance().addToRequestQueue(new RoomInfoRequest(null, "3401", rooms::add), "test");
        waitFor(() -> !rooms.isEmpty());
        return rooms.get(0);
    }

    /** A live class made through ManageRoomActivity; the SDK is shut down again when it closes. */
    private Room createRoom(String name) throws Exception {
        ManageRoomActivity page = fillRoomForm(name);
        page.findViewById(R.id.createRoomButton).performClick();
        // The toast text is the only success signal; the assertion after it fails the test if the
        // wait timed out.
        waitFor(() -> "创建成功".equals(toast()));
        assertEquals("创建成功", toast());
        return comingRoom();
    }

    /** The room as the shelf opens it for the live course's book. */
    static RoomActivity open(Room room) {
        Book book = new Book();
        // The id "3401" is the same book id that comingRoom queries, so the room and the book
        // describe the same course.
        book.setBookId("3401");
        book.setSubjectId(1);
        book.setEditionId(14);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class)
                .putExtra("book", book).putExtra("room", room);
        return Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
    }

    static ViewPager pager(RoomActivity room) {
        return (ViewPager) room.findViewById(R.id.pptViewPaper);
    }

    static ListView chatList(RoomActivity room) {
        return (ListView) room.findViewById(R.id.chat_list);
    }

    static List<ECMessage> chat(RoomActivity room) {
        ChatAdapter adapter = (ChatAdapter) chatList(room).getAdapter();
        // A missing adapter means the chat has not loaded yet; returning an empty list lets size
        // checks and searches run before then.
        return adapter == null ? new ArrayList<ECMessage>() : adapter.messages;
    }

    /** The index of the first received text message with that text, else -1. */
    static int received(RoomActivity room, String text) {
        List<ECMessage> messages = chat(room);
        for (int i = 0; i < messages.size(); i++) {
            ECMessage m = messages.get(i);
            // Only received text messages count, so the local copy of a message this screen sent
            // is skipped. The returned index is the list position that clickItem expects.
            if (m.getDirection() == ECMessage.Direction.RECEIVE && m.getBody() instanceof ECTextMessageBody
                    && ((ECTextMessageBody) m.getBody()).getMessage().equals(text)) {
                return i;
            }
        }
        return -1;
    }

    static boolean inCall(RoomActivity room) {
        // An enabled voice button is taken to mean the screen has joined the class's voice call.
        return room.findViewById(R.id.voiceButton).isEnabled();
    }

    static void clickItem(ListView list, int position) {
        // No row view is passed; the position is used both as position and as row id.
        list.performItemClick(null, position, position);
    }

    @Test
    public void createsALiveClassWithItsGroupOnlyWhenSigned() throws Exception {
        ManageRoomActivity page = fillRoomForm("三年级数学直播");
        // With a wrong "sign" value the server rejects the create request. Restoring the
        // request_sign string resource lets the same form succeed.
        AppConfig.getInstance().putString("sign", "wrong");
        page.findViewById(R.id.createRoomButton).performClick();
        waitFor(() -> "创建失败:签名错误".equals(toast()));
        assertEquals("创建失败:签名错误", toast());

        AppConfig.getInstance().putString("sign", app.getString(R.string.request_sign));
        page.findViewById(R.id.createRoomButton).performClick();
        waitFor(() -> "创建成功".equals(toast()));
        Room room = comingRoom();
        assertEquals("三年级数学直播", room.getTitle());
        assertEquals("王老师", room.getTeacherName());
        // The owner id is the teacher's uid, 1001, not the admin's uid 9 that created the class.
        assertEquals("1001", room.getOwnerId());
        assertEquals("2030-09-07 19:00:00", room.getStartTime());
        assertTrue(room.getGroupId().startsWith("g"));
        // The page closes half a second later, with the SDK shut down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(page.isFinishing());
        assertFalse(RoomSdkManager.isInitialized());
        // A class made later for a later day leaves the coming one as it is.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        ManageRoomActivity later = fillRoomForm("三年级数学直播二");
        ((TextView) later.findViewById(R.id.meeting_date)).setText("2030-09-14");
        later.findViewById(R.id.createRoomButton).performClick();
        waitFor(() -> "创建成功".equals(toast()));
        // The coming class is still the one on 2030-09-07; the class set for 2030-09-14 does not
        // replace it.
        assertEquals("三年级数学直播", comingRoom().getTitle());
    }

    @Test
    public void theTeacherJoinsShowsThePptChatsAndTurnsTheListenersPage() throws Exception {
        Room room = createRoom("四年级语文直播");
        login("1001", "3", "13900000001", "王老师");
        RoomActivity teacher = open(room);
        // The PPT zip is fetched through the book download service.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(BookDownloadService.class, shadowOf(app).getNextStartedService()).create();
        waitFor(() -> pager(teacher).getAdapter() != null);
        // The PPT of this class has three pages.
        assertEquals(3, pager(teacher).getAdapter().getCount());
        assertEquals(View.GONE, teacher.findViewById(R.id.pptLoadingView).getVisibility());
        waitFor(() -> inCall(teacher) && received(teacher, "王老师进来了，大家好！") >= 0);
        assertTrue(received(teacher, "王老师进来了，大家好！") >= 0);
        assertEquals("四年级语文直播", ((TextView) teacher.findViewById(R.id.titleText)).getText().toString());

        EditText input = (EditText) teacher.findViewById(R.id.chat_input_et1);
        input.setText("同学们好");
        // With the cursor after the four characters, the emoji from grid item 0 is added at the
        // end, as the expected message shows.
        input.setSelection(4);
        teacher.findViewById(R.id.emojiButton).performClick();
        EmojiGrid emoji = (EmojiGrid) teacher.findViewById(R.id.emojiGrid);
        assertEquals(View.VISIBLE, emoji.getVisibility());
        emoji.performItemClick(null, 0, 0);
        teacher.findViewById(R.id.send_msg_btn).performClick();
        waitFor(() -> received(teacher, "同学们好\uD83D\uDE00") >= 0);
        assertTrue(received(teacher, "同学们好\uD83D\uDE00") >= 0);
        // The input box is cleared once the message is sent.
        assertEquals("", input.getText().toString());

        teacher.findViewById(R.id.navigation2Text).performClick();
        assertEquals(room.getInfoUrl(), shadowOf((WebView) teacher.findViewById(R.id.infoWebView)).getLastLoadedUrl());
        teacher.findViewById(R.id.navigation3Text).performClick();
        ListView members = (ListView) teacher.findViewById(R.id.memberListView);
        waitFor(() -> members.getAdapter() != null);
        // The member list holds two entries at this point.
        assertEquals(2, members.getAdapter().getCount());

        // A listener opens the same class: the pages are already on the device.
        login("2001", "1", "13700000001", "小明");
        // The same Room object is opened again under the listener's login. Because the pages are
        // already on the device, no download service start is needed here.
        RoomActivity listener = open(room);
        waitFor(() -> pager(listener).getAdapter() != null && inCall(listener));
        assertEquals(3, pager(listener).getAdapter().getCount());
        pager(teacher).setCurrentItem(2);
        // Page index 2 is zero-based, so the title gains "3/3" after the class name.
        assertEquals("四年级语文直播 3/3", ((TextView) teacher.findViewById(R.id.titleText)).getText().toString());
        // The listener's pager follows the teacher's page turn.
        waitFor(() -> pager(listener).getCurrentItem() == 2);
        assertEquals(2, pager(listener).getCurrentItem());
    }

    @Test
    public void aListenerAsksForTheMicAndAnAdminGrantsIt() throws Exception {
        Room room = createRoom("五年级英语直播");
        login("2001", "1", "13700000001", "小明");
        RoomActivity listener = open(room);
        waitFor(() -> inCall(listener));
        login("9", "2", "13800000009", "管理员");
        RoomActivity admin = open(room);
        waitFor(() -> inCall(admin) && chatList(admin).getAdapter() != null);

        // tap advances the clock first, so the throttle does not swallow this click; the positive
        // button of the confirm dialog sends the request to the group.
        tap(listener.findViewById(R.id.voiceButton));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> received(admin, "我向老师申请语音交流！") >= 0);
        // The admin's click must also come more than a second after the last one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        clickItem(chatList(admin), received(admin, "我向老师申请语音交流！"));
        // The grant dialog is titled with the listener's account.
        assertEquals("对13700000001的语音操作", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> received(admin, "小明 可以跟老师语音交流了！") >= 0);
        // The grant is checked both on the server and in the static onlineAccounts set of
        // RoomActivity.
        assertTrue(RoomEndpoints.hasMic(room.getConfId(), "13700000001"));
        assertTrue(RoomActivity.onlineAccounts.contains("13700000001"));
    }

    @Test
    public void sendsAPhotoAndShowsItFullScreen() throws Exception {
        Room room = createRoom("六年级科学直播");
        login("2001", "1", "13700000001", "小明");
        RoomActivity listener = open(room);
        waitFor(() -> inCall(listener) && chatList(listener).getAdapter() != null);

        tap(listener.findViewById(R.id.pictureButton));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm dialog leads to a camera activity started for a result; its recorded intent
        // is later handed back as the result.
        Intent camera = shadowOf(listener).getNextStartedActivityForResult().intent;
        // Before reporting RESULT_OK, the test writes an 8×8 JPEG where the camera would save its
        // photo, so the crop step has a real file.
        File photo = new File(Environment.getExternalStorageDirectory(), "classroom/image/temp.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(listener).receiveResult(camera, RoomActivity.RESULT_OK, null);
        // The photo's path is passed on to CropImageActivity, and the cropped path comes back in
        // the "path" extra.
        Intent crop = shadowOf(listener).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), crop.getStringExtra("path"));
        shadowOf(listener).receiveResult(crop, RoomActivity.RESULT_OK, new Intent().putExtra("path", photo.getAbsolutePath()));
        waitFor(() -> chat(listener).size() == 3);
        // Shown as sent, again when sent, then received back from the group.
        assertEquals(ECMessage.Direction.RECEIVE, chat(listener).get(2).getDirection());
        // Item 2 is the copy received back from the group, and clicking it starts the preview
        // screen.
        clickItem(chatList(listener), 2);
        Intent preview = shadowOf(listener).getNextStartedActivity();
        ImagePreviewActivity page = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
        assertEquals("查看图片", ((TextView) page.findViewById(R.id.head_title)).getText().toString());
        // The image loads asynchronously, so the test waits until the ImageView holds a bitmap.
        waitFor(() -> ((ImageView) page.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) page.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void managesTheMembersOfAClass() throws Exception {
        Room room = createRoom("二年级数学直播");
        login("2001", "1", "13700000001", "小明");
        RoomActivity listener = open(room);
        waitFor(() -> chatList(listener).getAdapter() != null);

        // The extras carry the conference id, the group id and the owner and declare accounts that
        // ManageMemberActivity works with.
        Intent intent = new Intent(app, ManageMemberActivity.class).putExtra("confid", room.getConfId())
                .putExtra("groupId", room.getGroupId()).putExtra("groupOwner", "13800000002")
                .putExtra("groupDeclare", "13900000001");
        ManageMemberActivity page = Robolectric.buildActivity(ManageMemberActivity.class, intent).setup().get();
        ListView members = (ListView) page.findViewById(R.id.memberListView);
        waitFor(() -> members.getAdapter() != null);
        // The header shows the member count after the label.
        assertEquals("课堂成员 2", ((TextView) page.findViewById(R.id.head_title)).getText().toString());
        assertEquals(2, members.getAdapter().getCount());

        // Row 1 is the listener. The positive button of the row dialog grants the mic, and the
        // negative button removes the member.
        clickItem(members, 1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("上麦操作成功"));
        assertTrue(RoomEndpoints.hasMic(room.getConfId(), "13700000001"));
        // A fresh row view is built from the adapter to read the status text now shown for row 1.
        View row = members.getAdapter().getView(1, null, members);
        assertEquals("在线", ((TextView) row.findViewById(R.id.statusText)).getText().toString());

        clickItem(members, 1);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("踢出成功") && !RoomEndpoints.hasMic(room.getConfId(), "13700000001"));
        assertTrue(ShadowToast.showedToast("踢出成功"));
        assertFalse(RoomEndpoints.hasMic(room.getConfId(), "13700000001"));
        // The list is reloaded by hand, and the count in the title must drop to 1 once the member
        // is removed.
        page.loadMembers();
        waitFor(() -> "课堂成员 1".equals(((TextView) page.findViewById(R.id.head_title)).getText().toString()));
        assertEquals("课堂成员 1", ((TextView) page.findViewById(R.id.head_title)).getText().toString());
    }

    @Test
    public void showsTheClassPreviewPage() {
        // Unlike H5Activity and WeiDianActivity, this screen keeps the right header button
        // visible, and clicking it shows a dialog.
        String url = "http://wap.shelfapp.example/room/preview.html?roomId=r1";
        Intent intent = new Intent(app, RoomWebViewActivity.class).putExtra("title", "本期预告").putExtra("url", url);
        RoomWebViewActivity page = Robolectric.buildActivity(RoomWebViewActivity.class, intent).setup().get();
        assertEquals("本期预告", ((TextView) page.findViewById(R.id.head_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.head_right).getVisibility());
        page.findViewById(R.id.head_right).performClick();
        assertNotNull(dialog());
    }
}
