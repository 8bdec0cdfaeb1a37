/*
 * Drives the password login screen. On start it prefills the mobile number of the last saved user
 * and loads a captcha image, keeping the session cookie from that response. On submit it checks
 * the form and sends a GET login request that carries the cookie as a header. The reply code
 * chooses between quitting the app, saving the user to the database and to AppConfig before
 * closing, or showing the server message. A weak-reference Handler runs the delayed keyboard,
 * close and exit actions, and the lifecycle methods drop some or all of its pending messages.
 */
package com.mibevel.PrimaryClassPhone.login;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.base.BaseApplication;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.main.ui.WebViewActivity;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.RawResponseCallback;
import com.belbeza.okhttp.StringCallback;
import com.utils.ActivityStackUtils;
import com.utils.DeviceIdUtils;
import com.utils.NetworkUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.user.CaptchaUrl;
import app.user.LoginRequest;
import data.UserDao;
import data.UserProfile;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements TextView.OnEditorActionListener {

    // 请求码 注册
    private static final int REQUEST_REGISTER = 100;

    // 请求码 返回
    private static final int REQUEST_BACK = 103;

    // 请求码 密码找回
    public static final int REQUEST_RESET_PASSWORD = 105;

    // 返回按钮
    private ImageView leftHeadImage;
    // 标题
    private TextView headTitle;
    // 注册按钮
    private ImageView headRightImage;
    // 手机号登录
    private TextView loginBySmsText;
    // 登录按钮
    private Button loginButton;
    // 找回密码
    private TextView registerText;
    // 用户名
    private EditText usernameEdit;
    // 密码
    private EditText passwordEdit;
    // 验证码
    private EditText verifyCodeEdit;
    // 验证码图片
    private ImageView verifyPictureImage;

    // 是否同意用户协议复选框
    private CheckBox agreeCheckBox;

    // 用户协议
    private TextView agreementTextView;
    // 隐私协议
    private TextView privacyTextView;
    // 儿童隐私协议
    private TextView childrenPrivacyTextView;

    /**
     * Both are read from the inputs and trimmed on each submit; the success callback later stores
     * username as the profile's mobile, so this field must stay as submitted until the reply
     * arrives.
     */
    private String username;
    private String password;

    /**
     * Holds only the name=value part of the first Set-Cookie header of the latest captcha
     * response. It stays null until a captcha loads and is replaced on each reload, so a login
     * uses the session of whichever image was fetched last.
     */
    private String cookie; // 图片验证码的cookie，需要保留

    /**
     * The three codes are distinct, so onPause can cancel the keyboard and exit messages with
     * removeMessages and leave the delayed close pending.
     */
    private static final int MSG_NAVIGATE_BACK = 200;  // 返回
    private static final int MSG_UPDATE_APP = 2;  // 非正版，退出应用
    private static final int MSG_SHOW_KEYBOARD = 301;  // 显示软键盘
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * activity, so handleMessage runs on that thread and can touch views.
     */
    private final Handler handler = new LoginHandler(this);

    // 静态内部类，避免内存泄露
    private static class LoginHandler extends Handler {
        // 弱引用
        private final WeakReference<LoginActivity> activityRef;

        public LoginHandler(LoginActivity activity) {
            // 初始化弱引用
            activityRef = new WeakReference<>(activity);
        }

        /**
         * The activity is checked once for collection and then fetched again in each case.
         * MSG_UPDATE_APP does not use the activity, but it is still skipped once the activity is
         * gone. Any other what value is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            // Activity已回收则忽略
            if (activityRef.get() == null) {
                return;
            }
            // 处理消息
            switch (msg.what) {
                case MSG_NAVIGATE_BACK:
                    activityRef.get().onBackPressed();
                    break;
                case MSG_UPDATE_APP:
                    MyApplication.exitApp();
                    break;
                case MSG_SHOW_KEYBOARD:
                    activityRef.get().showKeyboard();
                    break;
            }
        }
    }

    /**
     * Intentionally empty; the screen needs no saved-state restore.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {

    }


    @Override
    protected void setLayout() {
        setContentView(R.layout.login_activity_layout);
    }

    /**
     * 寻找控件
     */
    @Override
    protected void findViews() {
        // findViewById finds these ids only after setLayout has set login_activity_layout as the
        // content view. The casts must match the widget types declared in that layout.
        leftHeadImage = (ImageView)findViewById(R.id.head_left);
        headTitle = (TextView)findViewById(R.id.head_title);
        headRightImage = (ImageView)findViewById(R.id.head_right);
        loginBySmsText = (TextView)findViewById(R.id.loginBySmsText);
        loginButton = (Button)findViewById(R.id.login_btn);
        usernameEdit = (EditText)findViewById(R.id.userNameEditText);
        passwordEdit = (EditText)findViewById(R.id.userPswEditText);
        registerText = (TextView)findViewById(R.id.registerText);
        verifyCodeEdit = (EditText) findViewById(R.id.verifyPictureCodeEditText);
        verifyPictureImage = (ImageView) findViewById(R.id.verifyPictureCodeImageView);
        agreeCheckBox = (CheckBox)findViewById(R.id.checkbox1);
        privacyTextView = (TextView)findViewById(R.id.privacyTextView);
        childrenPrivacyTextView = (TextView)findViewById(R.id.childrenPrivacyTextView);
        agreementTextView = (TextView)findViewById(R.id.agreementTextView);
    }

    /**
     * 控件内容初始化
     */
    @Override
    protected void initViews() {
        headTitle.setText(R.string.login);
        // 下划线
        privacyTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        childrenPrivacyTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        agreementTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // 设置注册按钮
        headRightImage.setVisibility(View.VISIBLE);
        headRightImage.setImageResource(R.drawable.title_btn_register);
        // 显示保存的用户名
        final UserProfile latestUser = UserDao.findLatestUser();
        if (latestUser != null){
            usernameEdit.setText(latestUser.getMobile());
        } else{
            usernameEdit.setText("");
        }
        // 不显示保存的密码
        passwordEdit.setText("");
        // 用户名输入框获取焦点，并延时弹出软键盘
        usernameEdit.setFocusable(true);
        usernameEdit.setFocusableInTouchMode(true);
        usernameEdit.requestFocus();
        // The keyboard is shown 200 ms later through the handler and not directly. That gives the
        // focus request time to settle, and it lets onPause cancel the request.
        handler.sendEmptyMessageDelayed(MSG_SHOW_KEYBOARD, 200);

        // 图片验证码
        loadPictureCode();
    }

    /**
     * 控件监听器初始化
     */
    @Override
    protected void initListeners() {
        // Every click target below routes to this activity's onClick, which picks the action by
        // view id.
        loginButton.setOnClickListener(this);                // 登录
        leftHeadImage.setOnClickListener(this);              // 返回
        headRightImage.setOnClickListener(this);             // 注册
        loginBySmsText.setOnClickListener(this);             // 使用手机号登录
        registerText.setOnClickListener(this);               // 找回密码
        // Pressing done or Enter in the password field submits through onEditorAction.
        passwordEdit.setOnEditorActionListener(this);        // 进行登录
        verifyPictureImage.setOnClickListener(this);         // 验证码
        privacyTextView.setOnClickListener(this);            // 隐私政策
        childrenPrivacyTextView.setOnClickListener(this);    // 儿童隐私政策
        agreementTextView.setOnClickListener(this);          // 用户协议
        // The listener only shows a hint when the captcha field gains focus; it never validates.
        verifyCodeEdit.setOnFocusChangeListener(verifyFocusListener); // 验证码
    }

    /**
     * 处理注册、重置密码结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK acts. After a successful registration this screen shows a toast and
        // closes. After a successful reset it shows a toast and stays open so the user can log in
        // with the new password.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_REGISTER) {
            if (resultCode == RESULT_OK){
                GlobalToast.showMessage(context, "\u6ce8\u518c\u6210\u529f");
                onBackPressed();
            }
        } else if (requestCode == REQUEST_BACK) {
            if (resultCode == RESULT_OK){
                onBackPressed();
            }
        } else if (requestCode == REQUEST_RESET_PASSWORD) {
            if (resultCode == RESULT_OK){
                GlobalToast.showMessage(context, "\u91cd\u7f6e\u6210\u529f\uff0c\u8bf7\u767b\u5f55");
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Each case does its own work; the switch then falls through to super.onClick for every
        // id, including ones not listed.
        switch (v.getId()) {
            case R.id.head_right:
                //注册
                openRegister();
                break;
            case R.id.head_left:
                hideKeyboard();
                onBackPressed();
                break;
            case R.id.login_btn:
                hideKeyboard();
                submitLoginForm();
                break;
            case R.id.loginBySmsText:
                hideKeyboard();
                // The login screen is closed before the SMS login screen is started, so going back
                // from SMS login does not return here.
                onBackPressed();
                openLoginBySms();
                break;
            case R.id.registerText:
                openResetPassword();
                break;
            case R.id.verifyPictureCodeImageView:
                loadPictureCode();
                break;
            case R.id.privacyTextView:
                openPrivacyPolicy();
                break;
            case R.id.childrenPrivacyTextView:
                openChildrenPrivacy();
                break;
            case R.id.agreementTextView:
                openUserAgreement();
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    /**
     * 焦点发生变化
     */
    private final View.OnFocusChangeListener verifyFocusListener = (v, hasFocus) -> showVerifyCodeHint(v, hasFocus);

    /**
     * Only a focus gain shows the toast; losing focus does nothing.
     */
    private void showVerifyCodeHint(View v, boolean hasFocus) {
        if (hasFocus) {
            GlobalToast.showMessage(context, "\u8bf7\u586b\u5199\u53f3\u4fa7\u7b49\u5f0f\u7684\u5f97\u6570");
        }
    }

    /**
     * 使用手机号
     */
    private void openLoginBySms(){
        // 进入手机号登录界面
        Intent intent = new Intent(context, LoginBySMSActivity.class);
        startActivity(intent);
    }

    /**
     * 用户协议
     */
    private void openUserAgreement(){
        // The three policy links share one pattern: a title and the URL of a string resource
        // passed as extras to WebViewActivity.
        Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("title", "\u7528\u6237\u534f\u8bae");
        mBundle.putString("url", getResources().getString(R.string.REGISTER_AGREEMENT));
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    /**
     * 儿童隐私
     */
    private void openChildrenPrivacy(){
        Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("title", "\u513f\u7ae5\u9690\u79c1\u653f\u7b56");
        mBundle.putString("url", getResources().getString(R.string.REGISTER_PRIVACYT_CHILDREN));
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    /**
     * 打开隐私政策
     */
    private void openPrivacyPolicy(){
        Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("title", "\u9690\u79c1\u653f\u7b56");
        mBundle.putString("url", getResources().getString(R.string.REGISTER_PRIVACYT));
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    /**
     * 打开注册
     */
    private void openRegister(){
        // 进入注册界面
        Intent intent = new Intent(context, RegisterActivity.class);
        // Registration and password reset open the same RegisterActivity; the isResetPassword flag
        // picks the mode, and the request code picks how onActivityResult handles its result.
        Bundle extras = new Bundle();
        extras.putBoolean("isFromLogin", true);
        extras.putBoolean("isResetPassword", false);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_REGISTER);
    }

    /**
     * 打开重置密码
     */
    private void openResetPassword(){
        // 进入重置密码界面
        Intent intent = new Intent(context, RegisterActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("isFromLogin", true);
        extras.putBoolean("isResetPassword", true);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_RESET_PASSWORD);
    }

    /**
     * 登录表单提交
     */
    private void submitLoginForm() {

        // The checks run in order and stop at the first failure. For example, a filled username
        // with an empty password shows the password prompt, and the captcha and agreement checks
        // are never reached.
        if (!NetworkUtils.isNetworkAvailable(context)){
            GlobalToast.showMessage(context, "\u8bf7\u8fde\u63a5\u7f51\u7edc");
            return;
        }

        // Trimming means input made only of spaces counts as empty and is rejected below.
        username = usernameEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();

        if (StringUtils.isEmpty(username)){
            GlobalToast.showText(context, R.string.please_input_username);
            return;
        }
        if (StringUtils.isEmpty(password)){
            GlobalToast.showText(context, R.string.please_input_psw);
            return;
        }
        if (StringUtils.isEmpty(verifyCodeEdit.getText().toString().trim())) {
            GlobalToast.showMessage(context, "\u8bf7\u8f93\u5165\u7b49\u5f0f\u7684\u5f97\u6570");
            return;
        }

        // Login is refused until the agreement box is ticked, even when every field is filled.
        if (!agreeCheckBox.isChecked()){
            GlobalToast.showMessage(context, "\u8bf7\u52fe\u9009\u540c\u610f\u7528\u6237\u534f\u8bae\u548c\u9690\u79c1\u653f\u7b56");
            return;
        }

        attemptLogin();

    }

    /**
     * 尝试登录
     */
    private void attemptLogin() {
        // The network is checked again here, so a call from another path still gets the
        // no-internet message.
        if (NetworkUtils.isNetworkAvailable(context)){
            showLoading("\u6b63\u5728\u767b\u5f55\u4e2d...");
            String verify_code = verifyCodeEdit.getText().toString().trim();
            // The random long is turned into a decimal string, which can carry a leading minus
            // sign, before it goes to MyApplication.getRequestParams.
            final RequestParams params = MyApplication.getRequestParams(String.valueOf(
                    new Random().nextLong()));
            // 设定密钥
            params.key = DeviceIdUtils.getDeviceKey(getApplicationContext());
            String baseUrl = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
            // 构建请求
            // 请求头携带图片验证码的cookie
            Map<String, String> customHeaders = new HashMap<>();
            // Sending the captcha response's cookie lets the server match the typed answer to the
            // image the user saw.
            customHeaders.put("cookie", cookie);
            final LoginRequest loginRequest = new LoginRequest(baseUrl, params, username, password, verify_code);
            // requestTag tags the call with this screen's tag, and both callbacks ignore a
            // canceled call.
            HttpHelper.get(loginRequest.getUrl(), loginRequest.getParams(), customHeaders, requestTag, new StringCallback() {
                @Override
                public void onSuccess(String response, Call r) {
                    // 请求已取消则不处理
                    if (r.isCanceled()) {
                        return;
                    }
                    // The reply is parsed before the loading dialog closes, and the dialog closes
                    // on every path that is not canceled.
                    final ContentValues data = loginRequest.parseResponse(response);
                    dismissLoading();
                    if (data != null && data.size() > 0) {
                        // 用户信息校验
                        final String code = (String)data.get("code");
                        switch (code){
                            case "1":
                                // 非正版软件，提示后退出应用
                                GlobalToast.showMessageWithDuration(context,
                                        "\u8bf7\u5b89\u88c5\u6b63\u7248\u8f6f\u4ef6", 2000);
                                // The exit is scheduled 3000 ms out, after the 2000 ms toast, so
                                // the message is visible before MyApplication.exitApp runs.
                                handler.sendEmptyMessageDelayed(MSG_UPDATE_APP, 3000);
                                break;
                            case "200":
                                GlobalToast.showText(context, R.string.login_success);
                                MyApplication.isInitialized = true;
                                // 存入数据库
                                final UserProfile userProfile = new UserProfile();
                                userProfile.setUid((String) data.get("uid"));
                                userProfile.setMobile(username);
                                userProfile.setNickname((String) data.get("nickname"));
                                // The saved profile is what UserDao.findLatestUser returns in
                                // initViews, so the next visit prefills this mobile.
                                UserDao.saveUser(userProfile);
                                // 存入全局
                                AppConfig.getInstance().putString("uid", userProfile.getUid());
                                AppConfig.getInstance().putString("username", userProfile.getMobile());
                                AppConfig.getInstance().putString("nickname", userProfile.getNickname());
                                // The uid, username and nickname are copied into AppConfig, and a
                                // flag asks for the user's books to be fetched automatically.
                                AppConfig.getInstance().putBoolean("needAutoGetUserBook", true);
                                // 延时2s返回
                                handler.sendEmptyMessageDelayed(MSG_NAVIGATE_BACK, 2000);
                                break;
                            default:
                                // For any code other than 1 or 200 the server's msg text is shown
                                // for 3000 ms and the screen stays open; the captcha image is not
                                // reloaded.
                                GlobalToast.showMessageWithDuration(context, (String)data.get("msg"), 3000);
                                break;
                        }
                    } else {
                        // A null or empty parse result is treated as a bad reply, not as a network
                        // failure.
                        GlobalToast.showText(context, R.string.login_error_cv);
                    }
                }

                @Override
                public void onFailure(Call r, Exception e) {
                    // 请求已取消则不处理
                    if (r.isCanceled()) {
                        return;
                    }
                    // A transport failure closes the dialog and shows a generic login error, with
                    // no retry.
                    dismissLoading();
                    GlobalToast.showText(context, R.string.login_error);
                }
            });
        } else {
            GlobalToast.showText(context, R.string.global_no_internet);
        }
    }

    /**
     * 加载图片验证码
     */
    private void loadPictureCode() {
        if (NetworkUtils.isNetworkAvailable(context)){
            String baseUrl = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
            // 构建请求
            final CaptchaUrl captcha = new CaptchaUrl(baseUrl);
            // getResponse hands over the raw OkHttp Response, because the body is image bytes and
            // the cookie comes from the headers.
            HttpHelper.getResponse(captcha.getUrl(), requestTag, new RawResponseCallback() {

                @Override
                public void onSuccess(Response response, Call r) {
                    // 获取图片
                    ResponseBody responseBody = response.body();
                    // A missing body throws here, before any decoding or cookie capture.
                    Objects.requireNonNull(responseBody);
                    InputStream is = responseBody.byteStream();
                    // BitmapFactory.decodeStream returns null for bytes that are not an image, and
                    // setImageBitmap(null) then clears the captcha view.
                    Bitmap verifyImageBitmap = BitmapFactory.decodeStream(is);
                    verifyPictureImage.setImageBitmap(verifyImageBitmap);
                    // 记录cookie
                    final List<String> cookieHeaders = response.headers().values("Set-Cookie");
                    // Only the first Set-Cookie header is used; if the response sets none, the
                    // cookie from the previous load is kept.
                    final String cookieHeader = cookieHeaders.isEmpty() ? null : cookieHeaders.get(0);
                    if (cookieHeader != null) {
                        // Attributes after the first semicolon are dropped. For example, "sid=abc;
                        // Path=/" becomes "sid=abc", and a header with no semicolon is kept whole.
                        final int end = cookieHeader.indexOf(";");
                        cookie = end < 0 ? cookieHeader : cookieHeader.substring(0, end);
                    }
                }

                @Override
                public void onFailure(Call r, Exception e) {
                    // A canceled request stays silent; any other failure shows a load-failed toast
                    // and leaves the old image and cookie in place.
                    if (r.isCanceled()) {
                        return;
                    }
                    GlobalToast.showMessage(context, "\u9a8c\u8bc1\u7801\u52a0\u8f7d\u5931\u8d25");
                }
            });
        } else {
            GlobalToast.showText(context, R.string.global_no_internet);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // This accepts the IME done action or an Enter key event, where event may be null for IME
        // actions. Returning true consumes the action; other actions return false so default
        // handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideKeyboard();
            submitLoginForm();
            return true;
        }
        return false;
    }

    /**
     * 显示软键盘
     */
    private void showKeyboard() {
        final InputMethodManager inputManager = (InputMethodManager) usernameEdit.getContext().
                getSystemService(INPUT_METHOD_SERVICE);
        if (null != inputManager) {
            // SHOW_FORCED opens the keyboard even though focus was set in code, not by a touch.
            inputManager.showSoftInput(usernameEdit, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (null != inputManager) {
            // Any view attached to this window supplies a valid token; the username field is used
            // because it is always present.
            inputManager.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);
        }
    }

    /**
     * Intentionally empty; the screen loads its data in initViews.
     */
    @Override
    protected void loadData() {

    }


    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message, so a scheduled close or exit cannot run
        // after destruction. All activities in the stack are then finished.
        handler.removeCallbacksAndMessages(null);
        // 从activity堆栈中移除已销毁的Activity
        ActivityStackUtils.finishAllActivities(BaseApplication.getInstance());
    }

    @Override
    protected void onPause() {
        // Dropping MSG_UPDATE_APP means that if the screen pauses within 3000 ms of a code 1
        // reply, the app does not exit.
        super.onPause();
        // The delayed back after login stays pending; the keyboard and exit messages are dropped.
        handler.removeMessages(MSG_SHOW_KEYBOARD);
        handler.removeMessages(MSG_UPDATE_APP);
    }
}
