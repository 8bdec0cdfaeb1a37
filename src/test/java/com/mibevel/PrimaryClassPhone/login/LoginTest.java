/*
 * Covers the account screens under Robolectric against a local AppServer whose AccountsEndpoints
 * create accounts and give out the current captcha answer and SMS codes. It tests password login
 * and its refusals, SMS login, and registering and then resetting a password. Forms are filled by
 * setting views directly after answerCaptcha has waited for the captcha image and typed its
 * answer. Results arrive asynchronously, so tests poll with waitFor while idling the main looper.
 * Success is judged by MyApplication.isInitialized turning true and by the account fields saved in
 * AppConfig, which is why the flag is cleared before every test.
 */
package com.mibevel.PrimaryClassPhone.login;

import app.database.BookDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.base.AppConfig;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import data.UserDao;
import server.AccountsEndpoints;
import server.AppServer;
import server.ShelfEndpoints;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start();
        // Adds "primaryclass" to the server's shared licence set while this class runs; stopServer
        // removes it again.
        ShelfEndpoints.LICENSED.add("primaryclass");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        ShelfEndpoints.LICENSED.remove("primaryclass");
        // Leaves the login flag false for whatever runs next.
        MyApplication.isInitialized = false;
    }

    @Before
    public void loggedOut() {
        MyApplication.isInitialized = false;
        // Closes the helper's database so each test opens its own.
        BookDatabaseHelper.getInstance().closeDatabase();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Idles first, then sleeps 25 ms; 200 rounds give about 5 seconds.
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the screen's captcha picture and types its answer. */
    static String answerCaptcha(Activity screen) throws InterruptedException {
        ImageView picture = screen.findViewById(R.id.verifyPictureCodeImageView);
        // The answer is read from the server only after the picture has arrived, then typed in,
        // and the checkbox is ticked on every form before submitting.
        waitFor(() -> picture.getDrawable() != null);
        String answer = AccountsEndpoints.captchaAnswer();
        type(screen, R.id.verifyPictureCodeEditText, answer);
        ((CheckBox) screen.findViewById(R.id.checkbox1)).setChecked(true);
        return answer;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static LoginActivity logIn(String mobile, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        answerCaptcha(login);
        type(login, R.id.userNameEditText, mobile);
        type(login, R.id.userPswEditText, password);
        // Returns right after the click; callers wait for the outcome themselves.
        click(login, R.id.login_btn);
        return login;
    }

    @Test
    public void logInWithPasswordSavesTheUserAndGoesBack() throws Exception {
        String uid = AccountsEndpoints.addAccount("13800000001", "abc123", "小明");
        LoginActivity login = logIn("13800000001", "abc123");
        // The flag turning true marks the login as done, and the saved fields are checked only
        // after that.
        waitFor(() -> MyApplication.isInitialized);
        AppConfig config = AppConfig.getInstance();
        assertEquals(uid, config.getString("uid"));
        assertEquals("13800000001", config.getString("username"));
        assertEquals("小明", config.getString("nickname"));
        // needAutoGetUserBook is set to true by a successful login.
        assertTrue(config.getBoolean("needAutoGetUserBook"));
        assertEquals(uid, UserDao.findLatestUser().getUid());
        // Two seconds of looper time let the screen's delayed finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(login.isFinishing());
    }

    @Test
    public void logInRefusesEmptyFieldsWrongPasswordAndWrongCaptcha() throws Exception {
        AccountsEndpoints.addAccount("13800000002", "abc123", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String answer = answerCaptcha(login);
        type(login, R.id.userNameEditText, "13800000002");
        // The password is left empty, which gives the please_input_psw toast first.
        click(login, R.id.login_btn);
        waitForToast(login.getString(R.string.please_input_psw));

        type(login, R.id.userPswEditText, "abc124");
        click(login, R.id.login_btn);
        waitForToast("用户名或密码错误");

        type(login, R.id.userPswEditText, "abc123");
        // An extra digit makes the captcha wrong while the password is now right, so only the
        // captcha check can fail.
        type(login, R.id.verifyPictureCodeEditText, answer + "0");
        click(login, R.id.login_btn);
        waitForToast("图片验证码错误");
        assertFalse(MyApplication.isInitialized);
    }

    @Test
    public void logInBySmsCode() throws Exception {
        String uid = AccountsEndpoints.addAccount("13800000003", "abc123", "小红");
        LoginBySMSActivity sms = Robolectric.buildActivity(LoginBySMSActivity.class).setup().get();
        answerCaptcha(sms);
        type(sms, R.id.phoneEditText, "13800000003");
        click(sms, R.id.verifyButton);
        // codeSent turns true once the send request is accepted; the test then reads the code back
        // from the server.
        waitFor(() -> sms.codeSent);
        type(sms, R.id.verifyEditText, AccountsEndpoints.smsCode("13800000003"));
        click(sms, R.id.login_btn);
        waitFor(() -> MyApplication.isInitialized);
        assertEquals(uid, AppConfig.getInstance().getString("uid"));
        assertEquals("小红", AppConfig.getInstance().getString("nickname"));
    }

    static RegisterActivity openRegister(boolean reset, String mobile, String password) throws InterruptedException {
        // isResetPassword chooses between registering and resetting, both on the same form.
        Intent intent = new Intent().putExtra("isFromLogin", true).putExtra("isResetPassword", reset);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        answerCaptcha(register);
        type(register, R.id.phoneEditText, mobile);
        click(register, R.id.verifyButton);
        waitFor(() -> register.codeSent);
        type(register, R.id.verifyEditText, AccountsEndpoints.smsCode(mobile));
        type(register, R.id.passwordEditText, password);
        click(register, R.id.register_btn);
        return register;
    }

    @Test
    public void registerThenResetThePasswordThenLogIn() throws Exception {
        RegisterActivity register = openRegister(false, "13800000004", "abc123");
        // Successful registration sets RESULT_OK and logs the new user in.
        waitFor(() -> shadowOf(register).getResultCode() == Activity.RESULT_OK);
        assertTrue(MyApplication.isInitialized);
        assertEquals("13800000004", AppConfig.getInstance().getString("username"));
        String uid = AppConfig.getInstance().getString("uid");

        // Cleared so that the final login's wait on the flag proves a new login.
        MyApplication.isInitialized = false;
        RegisterActivity reset = openRegister(true, "13800000004", "xyz789");
        waitForToast("重置密码成功");
        // Lets the delayed work after the reset toast run before the result code is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());

        logIn("13800000004", "xyz789");
        waitFor(() -> MyApplication.isInitialized);
        // The same uid after logging in with the new password shows the reset changed the existing
        // account.
        assertEquals(uid, AppConfig.getInstance().getString("uid"));
    }
}
