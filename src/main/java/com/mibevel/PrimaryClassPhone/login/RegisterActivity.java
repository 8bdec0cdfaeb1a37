/*
 * Runs a single screen that either registers a new account or resets a password for a phone
 * number, chosen by the "isResetPassword" intent extra. initData loads an arithmetic captcha image
 * whose Set-Cookie value is kept and later sent back as the cookie header when the form is
 * submitted. The user first requests an SMS code through VerifyCodeRequest, then submitRegister
 * checks the form and posts RegisterRequest or ResetPasswordRequest. On success a delayed message
 * to ActivityHandler closes the page, with RESULT_OK set for the caller. Network callbacks ignore
 * cancelled calls, and the handler's messages are dropped on pause or destroy as noted below.
 */
package com.mibevel.PrimaryClassPhone.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.base.AppConfig;
import com.base.BaseActivity;
import com.base.BaseApplication;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.main.ui.WebViewActivity;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.ActivityStackUtils;
import com.utils.DeviceIdUtils;
import com.utils.NetworkUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;

import androidx.core.content.ContextCompat;

import app.user.CaptchaUrl;
import app.user.RegisterRequest;
import app.user.ResetPasswordRequest;
import app.user.VerifyCodeRequest;
import data.UserDao;
import data.UserProfile;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 类描述：用户注册Activity
 */
public class RegisterActivity extends BaseActivity implements TextView.OnEditorActionListener {

    // ------------------静态常量------------------
    private static final int MSG_FINISH_DELAY = 300;//注册成功关闭页面
    /**
     * Sent 200 ms after initData to raise the keyboard on the phone field; onPause removes it if
     * the page pauses before it is delivered.
     */
    private static final int MSG_SHOW_KEYBOARD = 301;

    // ------------------Views------------------
    private ImageView headLeftIcon;
    private ImageView headRightIcon;
    private TextView headTitle;
    private EditText phoneInput;//手机号
    private EditText passwordInput;//密码
    private EditText verifyCodeInput;//验证码
    private Button registerButton;//注册按钮
    private Button verifyCodeButton;//获取验证码按钮
    private TextView privacyText;//隐私政策
    private TextView childrenPrivacyText;//儿童隐私政策
    private TextView agreementText;//用户协议
    private TextView helpText;//使用帮助
    private TextView loginText;//登录
    private EditText verifyPictureInput;//图片验证码
    private ImageView verifyPictureImage;//验证码图片
    private CheckBox agreeCheckBox;//勾选同意用户协议和隐私政策

    // ------------------其它------------------

    private String phoneNumber;
    /**
     * Holds only the name=value part of the first Set-Cookie header from the last captcha image
     * response; it is null until a load returns that header and is sent as the "cookie" header
     * with both submit requests.
     */
    private String sessionCookie;

    /**
     * Read from the intent; when true, the login button and login text only go back instead of
     * also starting LoginActivity.
     */
    public boolean isFromLogin = false;
    /**
     * Read from the intent; switches the title, the SMS scene and which request submitRegister
     * posts.
     */
    public boolean isResetPassword = false;

    /**
     * Set to true only when the SMS request returns code "200"; this class never clears it, so
     * later taps on the code button only show a reminder toast.
     */
    public boolean codeSent = false;

    /**
     * Holds the activity through ActivityHandler's weak reference, so delayed messages do not keep
     * a closed page reachable.
     */
    private final Handler handler = new ActivityHandler(this);

    /**
     * 图片验证码输入框的焦点监听器
     */
    private final View.OnFocusChangeListener focusListener =
            (view, hasFocus) -> showFormatHint(view, hasFocus);
    /**
     * 页面消息Handler
     */
    private static class ActivityHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while a 2 second close message is still
         * queued.
         */
        private final WeakReference<RegisterActivity> activityRef;

        public ActivityHandler(RegisterActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity is gone, the message is dropped without any action.
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_FINISH_DELAY:
                    // Registration success sets RESULT_OK before posting this message, so going
                    // back returns that result to the caller.
                    activityRef.get().onBackPressed();
                    break;
                // Message 110 is posted by the reset-password success path, 2 seconds after its
                // toast.
                case 110://重置密码成功，返回结果并关闭页面
                    activityRef.get().finishWithResult();
                    break;
                case MSG_SHOW_KEYBOARD:
                    activityRef.get().showKeyboard();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void readIntentExtras() {
        // Both flags default to false when the extras are absent, which gives registration mode
        // opened from somewhere other than the login page.
        isFromLogin = getIntent().getBooleanExtra("isFromLogin", false);
        isResetPassword = getIntent().getBooleanExtra("isResetPassword", false);
    }

    @Override
    protected void initData() {
        privacyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//文字下划线
        childrenPrivacyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//文字下划线
        agreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//文字下划线

        // The right header icon shows a login image, and onClick routes it to the same branch as
        // the login text.
        headRightIcon.setVisibility(View.VISIBLE);
        headRightIcon.setImageResource(R.drawable.title_btn_login);

        phoneInput.setText("");
        headTitle.setText(R.string.register);
        // Reset mode overwrites the register title that was just set.
        if (isResetPassword)
            headTitle.setText("重置密码");

        //此处设置焦点
        phoneInput.setFocusable(true);
        phoneInput.setFocusableInTouchMode(true);
        phoneInput.requestFocus();
        // ActivityHandler turns this into showKeyboard on the already focused phone field.
        handler.sendEmptyMessageDelayed(MSG_SHOW_KEYBOARD, 200L);//0.2秒后显示键盘

        // Loading the image also captures the session cookie that both submit requests send back.
        loadVerifyPicture();  //加载验证码图片
    }

    @Override
    protected void initViews() {
        headLeftIcon = findViewById(R.id.head_left);
        headRightIcon = findViewById(R.id.head_right);
        headTitle = findViewById(R.id.head_title);
        phoneInput = findViewById(R.id.phoneEditText);
        passwordInput = findViewById(R.id.passwordEditText);
        verifyCodeInput = findViewById(R.id.verifyEditText);
        registerButton = findViewById(R.id.register_btn);
        verifyCodeButton = findViewById(R.id.verifyButton);
        privacyText = findViewById(R.id.privacyTextView);
        childrenPrivacyText = findViewById(R.id.childrenPrivacyTextView);
        agreementText = findViewById(R.id.agreementTextView);
        helpText = findViewById(R.id.helpText);
        loginText = findViewById(R.id.loginText);
        verifyPictureInput = findViewById(R.id.verifyPictureCodeEditText);
        verifyPictureImage = findViewById(R.id.verifyPictureCodeImageView);
        agreeCheckBox = findViewById(R.id.checkbox1);
    }

    /**
     * Nothing is restored, so a recreated instance starts with codeSent false and no sessionCookie
     * until a new image loads.
     */
    @Override
    protected void handleSavedInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.register_activity_layout);
    }

    @Override
    protected void setListeners() {
        // The activity itself is the click listener, and onClick dispatches on the view id.
        registerButton.setOnClickListener(this);
        verifyCodeButton.setOnClickListener(this);
        headLeftIcon.setOnClickListener(this);
        headRightIcon.setOnClickListener(this);
        privacyText.setOnClickListener(this);
        childrenPrivacyText.setOnClickListener(this);
        agreementText.setOnClickListener(this);
        helpText.setOnClickListener(this);
        loginText.setOnClickListener(this);
        // Only the SMS code field submits from the keyboard, through onEditorAction.
        verifyCodeInput.setOnEditorActionListener(this);
        verifyPictureImage.setOnClickListener(this);

        verifyPictureInput.setOnFocusChangeListener(focusListener);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Every branch breaks, so exactly one action runs per click before super.onClick.
        switch (v.getId()) {

            case R.id.head_left:
                hideKeyboard();  //隐藏键盘
                onBackPressed();
                break;
            case R.id.head_right:
            // onBackPressed runs first; when the page was not opened from login, a new
            // LoginActivity is then started so the user reaches the login screen.
            case R.id.loginText:
                hideKeyboard();  //隐藏键盘
                onBackPressed();
                if (!isFromLogin) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.register_btn:
                hideKeyboard();  //隐藏键盘
                submitRegister();
                break;
            case R.id.verifyButton:
                // After a code has been sent this blocks a second request and only reminds the
                // user to check messages.
                if (codeSent)
                    GlobalToast.showMessage(context,"已发送验证码，请查收短信");
                else
                    requestVerifyCode();
                break;
            case R.id.verifyPictureCodeImageView:
                loadVerifyPicture();
                break;
            case R.id.privacyTextView:
                openPrivacyPolicy();
                break;
            case R.id.childrenPrivacyTextView:
                openChildrenPrivacyPolicy();
                break;
            case R.id.agreementTextView:
                openUserAgreement();
                break;
            case R.id.helpText:
                openFeedback();
                break;

            default:
                break;
        }
        // Called after every case, including ids this switch does not handle.
        super.onClick(v);
    }

    /**
     * 获得焦点时弹出提示信息
     *
     * @param v 焦点变化的输入框
     * @param hasFocus 是否有焦点
     */
    private void showFormatHint(View v, boolean hasFocus) {
        // Losing focus shows nothing; each time the captcha field gains focus the hint toast
        // appears again.
        if (!hasFocus) {
            return;
        }
        GlobalToast.showMessage(context,"请填写右侧等式的得数");
    }


    /**
     * Reads the phone field, shows a loading dialog and sends a GET for an SMS code; the result is
     * handled in the callback on code values "200", "4" and any other code.
     */
    private void requestVerifyCode() {

        if (NetworkUtils.isNetworkAvailable(context)) {  //判断网络是否可用
            phoneNumber = phoneInput.getText().toString().trim();
            showLoading("正在获取验证码...");

            // The request parameters are built from the decimal string of a fresh random long on
            // every call.
            RequestParams params = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
            String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
            // The scene stays null for registration and becomes "changepass" in reset mode;
            // VerifyCodeRequest decides how each is put into the URL.
            String scene = null;
            if (isResetPassword) {
                scene = "changepass";
            }
            VerifyCodeRequest request = new VerifyCodeRequest(domain, params, phoneNumber, scene);
            HttpHelper.get(request.getUrl(), tag, new ResponseCallback.StringCallback() {
                @Override
                public void onFailure(Call call,Exception e) {
                    // A cancelled call returns silently, with no toast.
                    if(!call.isCanceled()){
                        dismissLoading();
                        GlobalToast.showText(context, R.string.register_error);
                    }
                }

                @Override
                public void onSuccess(String json, Call call) {
                    if(call.isCanceled()){
                        return;
                    }
                    // If parseResponse gives null, the dialog is closed and nothing else is shown.
                    JSONObject obj = request.parseResponse(json);
                    dismissLoading();
                    if (obj != null) {
                        String code = obj.optString("code");
                        String msg = obj.optString("msg");
                        // Disabling phoneInput keeps the number read at submit equal to the one
                        // the code was sent to.
                        if ("200".equals(code)) {
                            verifyCodeButton.setText("请查收短信验证码");
                            verifyCodeButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                            phoneInput.setEnabled(false);
                            codeSent = true;
                            GlobalToast.showMessageWithDuration(context,"发送成功，请查收短信！",3000);
                        } else if ("4".equals(code)){
                            GlobalToast.showMessageWithDuration(context,"该手机号码已注册，请登录！",3000);
                        } else {
                            GlobalToast.showMessage(context, msg);
                        }
                    }
                }
            });
        } else {
            GlobalToast.showText(context, R.string.global_no_internet);
        }
    }

    /**
     * Fetches the captcha image as a raw response, shows the decoded bitmap and keeps its cookie;
     * it runs from initData and again each time the image is tapped.
     */
    private void loadVerifyPicture(){

        if (NetworkUtils.isNetworkAvailable(context)) {  //判断网络是否可用
            String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
            CaptchaUrl request = new CaptchaUrl(domain);
            HttpHelper.get(request.getUrl(), tag, new ResponseCallback.RawResponseCallback() {
                @Override
                public void onFailure(Call call,Exception e) {
                    if(!call.isCanceled()){
                        GlobalToast.showMessage(context, "图片验证码加载失败，请点击重试");
                    }
                }

                @Override
                public void onSuccess(Response response, Call call) {
                    ResponseBody body = response.body();
                    // A response without a body throws here, before the image or cookie is
                    // touched.
                    Objects.requireNonNull(body);
                    // decodeStream returns null for data it cannot decode, and setting null clears
                    // the image view.
                    Bitmap bitmap = BitmapFactory.decodeStream(body.byteStream());
                    verifyPictureImage.setImageBitmap(bitmap);

                    List<String> values = response.headers().values("Set-Cookie");
                    // If the response carries no Set-Cookie header, the previous sessionCookie is
                    // kept.
                    if (!values.isEmpty()) {
                        sessionCookie = values.get(0);
                        // Example: "SID=ab12; Path=/" is cut at index 8 to "SID=ab12"; a value
                        // with no ';' is kept whole.
                        int end = sessionCookie.indexOf(";");
                        if (end >= 0) {
                            sessionCookie = sessionCookie.substring(0, end);
                        }
                    }
                }
            });
        } else {
            GlobalToast.showText(context, R.string.global_no_internet);
        }
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        // Without an input method service there is nothing to hide, so the method returns early.
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // phoneInput's token is the activity window's token, so this hides the keyboard whichever
        // field owns it.
        imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
    }

    /**
     * Used only after a successful password reset: it returns RESULT_OK with an empty intent, then
     * goes back.
     */
    private void finishWithResult() {

        Intent result = new Intent();
        setResult(Activity.RESULT_OK, result);
        onBackPressed();
    }

    private void showKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) phoneInput.getContext().getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks the input method to show the keyboard even without a user touch.
        imm.showSoftInput(phoneInput, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 打开网页查看用户协议
     */
    private void openUserAgreement() {
        // WebViewActivity receives a "title" and a "url" extra; the three policy pages differ only
        // in these two values.
        Intent agreementIntent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", "用户协议");
        bundle.putString("url", getResources().getString(R.string.REGISTER_AGREEMENT));
        agreementIntent.putExtras(bundle);
        startActivity(agreementIntent);
    }

    /**
     * 打开网页查看儿童隐私政策
     */
    private void openChildrenPrivacyPolicy() {
        Intent privacyIntent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", "儿童隐私政策");
        bundle.putString("url", getResources().getString(R.string.REGISTER_PRIVACYT_CHILDREN));
        privacyIntent.putExtras(bundle);
        startActivity(privacyIntent);
    }
    /**
     * 打开网页查看隐私政策
     */
    private void openPrivacyPolicy() {
        Intent privacyIntent = new Intent(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", "隐私政策");
        bundle.putString("url", getResources().getString(R.string.REGISTER_PRIVACYT));
        privacyIntent.putExtras(bundle);
        startActivity(privacyIntent);
    }

    /**
     * 注册或重置密码
     */
    private void submitRegister() {

        // Checks run in order: password length 6 to 15, then StringUtils.isValidPassword, SMS
        // code, captcha answer, agreement box and network; the first failure shows a toast and
        // returns.
        phoneNumber = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        // Example: "abc12" has 5 characters, so focus moves to the password field and the
        // too-short toast is shown.
        if (password.length() < 6) {
            passwordInput.requestFocus();
            GlobalToast.showMessage(context,"密码太短，不能少于6位数!");
            return;
        }
        // Example: a 16-character password fails here, even if every character is a letter or
        // digit.
        if (password.length() > 15) {
            passwordInput.requestFocus();
            GlobalToast.showMessage(context,"密码太长，不能多于15位数!");
            return;
        }
        if (!StringUtils.isValidPassword(password)) {
            GlobalToast.showMessage(context,"密码应由6～15位数字或字母组成!");
            return;
        }

        // The phone number is not checked here, because a successful code request already disabled
        // its field.
        String verifyCode = verifyCodeInput.getText().toString().trim();
        String pictureCode = verifyPictureInput.getText().toString().trim();
        if (StringUtils.isEmpty(verifyCode)) {
            GlobalToast.showMessage(context,"请输入短信验证码");
            return;
        }
        if (StringUtils.isEmpty(pictureCode)) {
            GlobalToast.showMessage(context,"请输入等式的得数");
            return;
        }

        if (!agreeCheckBox.isChecked()){
            GlobalToast.showMessage(context,"请勾选同意用户协议和隐私政策");
            return;
        }

        if (NetworkUtils.isNetworkAvailable(context)) {  //判断网络是否可用

            // Unlike the SMS request, submit also sets params.key to the device id.
            RequestParams params = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
            params.key = DeviceIdUtils.getDeviceId(getApplicationContext());

            if (isResetPassword) {
                showLoading("正在重置密码...");
                String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
                Map<String,String> headerParams = new HashMap<>();
                // If no captcha response has supplied a cookie yet, the header value put here is
                // null.
                headerParams.put("cookie",sessionCookie);
                ResetPasswordRequest request = new ResetPasswordRequest(domain,params,phoneNumber,verifyCode,password,pictureCode);

                HttpHelper.post(request.getUrl(), request.getParams(), headerParams,tag, new ResponseCallback.StringCallback() {
                    @Override
                    public void onFailure(Call call,Exception e) {
                        if(!call.isCanceled()){
                            dismissLoading();
                            GlobalToast.showText(context, R.string.login_error);
                        }
                    }

                    @Override
                    public void onSuccess(String json, Call call) {
                        if(call.isCanceled()){
                            return;
                        }
                        JSONObject obj = request.parseResponse(json);
                        dismissLoading();
                        // Code "200" schedules the close; any other code shows the server's msg,
                        // and a null parse shows a generic failure.
                        if (obj != null) {
                            String code = obj.optString("code");
                            if ("200".equals(code)) {
                                GlobalToast.showMessage(context, "重置密码成功");
                                // Message 110 reaches finishWithResult after 2 seconds unless
                                // onDestroy clears it first.
                                handler.sendEmptyMessageDelayed(110, 2000);  //2s后退出
                            }  else {
                                String msg = obj.optString("msg");
                                GlobalToast.showMessage(context, msg);
                            }
                        } else {
                            GlobalToast.showMessage(context, "重置密码失败");
                        }
                    }
                });

            } else {
                // Registration follows the same request pattern as reset but posts RegisterRequest
                // and handles success differently.
                showLoading("正在注册...");
                String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
                Map<String,String> headerParams = new HashMap<>();
                headerParams.put("cookie",sessionCookie);
                RegisterRequest request = new RegisterRequest(domain,params,phoneNumber,verifyCode,password,pictureCode);
                HttpHelper.post(request.getUrl(), request.getParams(), headerParams,tag, new ResponseCallback.StringCallback() {
                    @Override
                    public void onFailure(Call call,Exception e) {
                        if(!call.isCanceled()){
                            dismissLoading();
                            GlobalToast.showText(context, R.string.register_error);
                        }
                    }

                    @Override
                    public void onSuccess(String json, Call call) {
                        if(call.isCanceled()){
                            return;
                        }
                        JSONObject obj = request.parseResponse(json);
                        dismissLoading();
                        if (obj != null) {
                            String code = obj.optString("code");
                            if ("200".equals(code)) {
                                // On success the uid from the response and the typed phone number
                                // form the saved profile; "username" is stored as the phone
                                // number.
                                MyApplication.isInitialized = true;
                                GlobalToast.showMessage(context, "注册成功");
                                UserProfile user = new UserProfile();
                                user.setUid(obj.optString("uid"));
                                user.setMobile(phoneNumber);
                                UserDao.saveUser(user);
                                AppConfig.getInstance().putString("uid", user.getUid());
                                AppConfig.getInstance().putString("username", user.getMobile());
                                // Sets the "needAutoGetUserBook" flag in AppConfig to true.
                                AppConfig.getInstance().putBoolean("needAutoGetUserBook", Boolean.TRUE);
                                Intent data = new Intent();
                                // The result is set now, before the delayed back press, so the
                                // caller receives RESULT_OK when the page closes.
                                setResult(Activity.RESULT_OK, data);
                                // Closing waits 2 seconds so the success toast is seen; pausing
                                // within that time does not drop the close.
                                handler.sendEmptyMessageDelayed(MSG_FINISH_DELAY, 2000);  //2s后退出
                            }  else {
                                String msg = obj.optString("msg");
                                GlobalToast.showMessage(context, msg);
                            }
                        } else {
                            // A response that cannot be parsed gets the same toast as a network
                            // failure.
                            GlobalToast.showText(context, R.string.register_error);
                        }
                    }
                });
            }
        } else {
            GlobalToast.showText(context, R.string.global_no_internet);
        }
    }

    /**
     * 打开反馈界面
     */
    public void openFeedback() {
        //设置反馈用户昵称
        FeedbackAPI.setUserNick(AppConfig.getInstance().getString("username"));
        // The nickname comes from the stored "username", which a successful registration sets to
        // the phone number.
        FeedbackAPI.openFeedbackActivity();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any messages still pending, including a delayed close.
        handler.removeCallbacksAndMessages(null);
        // Runs after super.onDestroy and after the pending messages are cleared.
        ActivityStackUtils.removeActivity(BaseApplication.getInstance());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // IME actions can arrive with a null event, so the Enter-key test checks the event first.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideKeyboard();
            submitRegister();
            // Returning true consumes the action, so the keyboard does not also handle it.
            return true;
        }
        // Other actions, such as moving to the next field, are left to default handling.
        return false;
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Pausing drops the delayed keyboard request; the 2 second delayed close after success
        // stays pending.
        handler.removeMessages(MSG_SHOW_KEYBOARD);
    }

}
