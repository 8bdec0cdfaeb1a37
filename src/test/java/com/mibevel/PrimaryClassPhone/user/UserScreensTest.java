/*
 * Exercises the parent user screens against a shared AppServer. Covered are the version check,
 * square cropping, the nickname and avatar editing, logout, the first-time profile screen and
 * purchase history. loggedIn registers an account with the server and writes the same local state
 * a login would, so screens open as a signed-in user. Picture flows are replayed by hand: the
 * gallery pick result is fed back, the crop screen is run separately, and its result is delivered
 * to the caller. Uploads are then checked by fetching the avatar URL until a decodable image is
 * served.
 */
package com.mibevel.PrimaryClassPhone.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import data.UserDao;
import data.UserProfile;
import server.AccountsEndpoints;
import server.AppServer;
import server.GoodsEndpoints;

@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    /**
     * Package-visible and static, so the server is shared by every test in the class.
     */
    static AppServer server;

    /**
     * A fresh folder for each test; newFile refuses an existing name, so pickedPicture can run
     * only once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // loggedIn sets this static flag, so it is cleared so that later test classes do not start
        // out signed in.
        MyApplication.isInitialized = false;
    }

    /**
     * Runs pending main-looper tasks before each 25 ms sleep, for up to 200 rounds (about five
     * seconds of sleep), then fails if the condition is still false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The state LoginActivity leaves behind. */
    static String loggedIn(String mobile, String nickname) {
        // Adds the account on the server with a fixed password; the returned uid keys the local
        // profile and the preferences set below.
        String uid = AccountsEndpoints.addAccount(mobile, "abc123", nickname);
        UserProfile user = new UserProfile();
        user.setUid(uid);
        user.setMobile(mobile);
        user.setNickname(nickname);
        UserDao.saveUser(user);
        AppConfig.getInstance().putString("uid", uid);
        AppConfig.getInstance().putString("username", mobile);
        AppConfig.getInstance().putString("nickname", nickname);
        MyApplication.isInitialized = true;
        return uid;
    }

    /** A 240 x 160 picture (smaller than the screen), as the gallery returns it. */
    Intent pickedPicture() throws Exception {
        // An all-black RGB image written as PNG, so the result can be decoded on both the JVM and
        // Robolectric sides.
        BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        File file = folder.newFile("photo.png");
        ImageIO.write(image, "png", file);
        return new Intent().setData(Uri.fromFile(file));
    }

    /** Opens the gallery from the screen's open dialog, picks the picture and crops it. */
    void pickAndCrop(Activity screen) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the source dialog is taken to mean the gallery, as the
        // ACTION_PICK assert confirms.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Delivers the picked file as the pick result; the screen reacts by starting the crop
        // screen for a result.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, pickedPicture());
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // The crop screen is built from the intent the caller started, and its confirm button sets
        // the result code and intent passed back below.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.head_right).performClick();
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /**
     * Returns false on any failure, such as not yet uploaded, a connection error or an unreadable
     * body, so that waitFor keeps polling instead of throwing.
     */
    static boolean avatarServed(String mobile) {
        try {
            HttpURLConnection face = (HttpURLConnection) new URL("http://img.shelfapp.example/face/" + mobile + ".png").openConnection();
            try (InputStream in = face.getInputStream()) {
                // Needs both a 200 response and a body that ImageIO can decode as an image.
                return face.getResponseCode() == 200 && ImageIO.read(in) != null;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void versionRowOffersTheNewerVersionElseSaysItIsTheNewest() throws Exception {
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        centre.findViewById(R.id.updateView).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // At the starting versionCode a dialog appears; its positive button opens the APK address
        // through ACTION_VIEW.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(centre).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://d.shelfapp.example/apk/PrimaryClassPhone.apk", download.getDataString());

        // Raising the installed versionCode to 2 makes the same tap end in the toast asserted
        // below rather than a dialog.
        shadowOf(centre.getPackageManager()).getInternalMutablePackageInfo(centre.getPackageName()).versionCode = 2;
        centre.findViewById(R.id.updateView).performClick();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cropReturnsTheSquareOfThePicture() throws Exception {
        // Crop is started directly with the gallery source type and the picked intent as extras.
        Intent intent = new Intent().putExtra("type", CropImageActivity.SOURCE_GALLERY).putExtra("intent", pickedPicture());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        cropper.findViewById(R.id.head_right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shadowOf(cropper).getResultIntent().getStringExtra("path"), size);
        // The 240 x 160 picture is cut to a square of its shorter side, 160 x 160; only the bounds
        // are decoded, through inJustDecodeBounds.
        assertEquals(160, size.outWidth);
        assertEquals(160, size.outHeight);
    }

    @Test
    public void parentCentreChangesNicknameAndAvatarOpensAboutAndLogsOut() throws Exception {
        String uid = loggedIn("13800000011", "小明");
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        TextView nickname = centre.findViewById(R.id.nickNameText);
        assertEquals("小明", nickname.getText().toString());
        assertEquals("13800000011", ((TextView) centre.findViewById(R.id.mobileText)).getText().toString());

        nickname.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("小红");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Checks the server first and then the label, since the label is updated only after the
        // request comes back.
        waitFor(() -> "小红".equals(AccountsEndpoints.nickname("13800000011")));
        waitFor(() -> "小红".equals(nickname.getText().toString()));

        centre.findViewById(R.id.avatarImageView).performClick();
        pickAndCrop(centre);
        waitFor(() -> avatarServed("13800000011"));
        // The avatar upload leaves the nickname set earlier unchanged.
        assertEquals("小红", AccountsEndpoints.nickname("13800000011"));

        centre.findViewById(R.id.aboutView).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());

        centre.findViewById(R.id.exitView).performClick();
        // Logging out clears the static flag and removes the locally saved user for that uid.
        assertFalse(MyApplication.isInitialized);
        assertFalse(UserDao.hasUser(uid));
    }

    @Test
    public void firstTimeNicknameAndAvatar() throws Exception {
        loggedIn("13800000012", "");
        // Storage permissions are granted first so that the avatar tap goes straight to the
        // picture dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserNickAvatarActivity screen = Robolectric.buildActivity(UserNickAvatarActivity.class).setup().get();
        screen.findViewById(R.id.avatarImageView).performClick();
        pickAndCrop(screen);
        waitFor(() -> avatarServed("13800000012"));

        ((EditText) screen.findViewById(R.id.nickNameEditText)).setText("小刚");
        screen.findViewById(R.id.confirmButton).performClick();
        // The screen finishes with RESULT_OK only after the nickname request succeeds; both the
        // server and the local preferences then hold the new name.
        waitFor(() -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);
        assertEquals("小刚", AccountsEndpoints.nickname("13800000012"));
        assertEquals("小刚", AppConfig.getInstance().getString("nickname"));
    }

    @Test
    public void purchaseHistoryListsThePaidCourses() throws Exception {
        // Marks goods "103" paid for the new account; history must then list exactly that one
        // course.
        GoodsEndpoints.markPaid(loggedIn("13800000013", ""), "103");
        UserCouseHistoryActivity history = Robolectric.buildActivity(UserCouseHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // Inflates row 0 directly, because the ListView has had no layout pass to create children.
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.nameText);
        assertEquals("人教版数学【三年级上册】", name.getText().toString());
    }
}
