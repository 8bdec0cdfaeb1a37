/*
 * Runs an SMS-code login screen. On start it focuses the phone field, asks a handler to raise the
 * keyboard 200 ms later, and fetches a picture captcha whose first Set-Cookie pair is kept. The
 * user then requests an SMS code; a "200" reply locks the phone field and sets codeSent, so later
 * taps only show a reminder. Login posts the phone, SMS code and captcha answer with the kept
 * cookie. A "200" reply saves the user to UserDao and AppConfig, and the handler then closes the
 * screen 2000 ms later. Every network callback ignores calls that were canceled.
 */
package com.mibevel.PrimaryClassPhone.login;

import android.annotation.SuppressLint;
import android.content.ContentValues;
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

import androidx.core.content.ContextCompat;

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
import data.UserDao;
import data.UserProfile;
import app.user.CaptchaUrl;
import app.user.SmsLoginRequest;
import app.user.VerifyCodeRequest;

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

import org.json.JSONObject;

public class LoginBySMSActivity extends BaseActivity implements TextView.OnEditorActionListener {

    /**
     * These are the message "what" codes read by WeakActivityHandler. They are distinct, so
     * onPause can drop the keyboard request with removeMessages while a pending finish stays
     * queued.
     */
    private static final int MSG_FINISH_ACTIVITY = 300;
    private static final int MSG_SHOW_KEYBOARD = 301;
    /**
     * Set to true only after the SMS request gets a "200" reply. Nothing in this class sets it
     * back to false, so once it is true the send button only shows a reminder toast.
     */
    public boolean codeSent = false;
    private String phoneNumber;
    private ImageView headLeftImageView;
    private ImageView headRightImageView;
    private TextView headTitleTextView;
    private EditText phoneEditText;
    private EditText verifyCodeEditText;
    private TextView privacyTextView;
    private TextView childrenPrivacyTextView;
    private TextView agreementTextView;
    private Button loginButton;
    private Button sendCodeButton;
    private EditText pictureCodeEditText;
    private ImageView pictureCodeImageView;
    private CheckBox agreeCheckBox;
    /**
     * Holds the name=value part of the captcha response's first Set-Cookie header and is sent as
     * the cookie header on login. Each captcha refresh that returns a cookie replaces it, so the
     * cookie always pairs with the latest image.
     */
    private String sessionCookie;

    /**
     * The handler keeps only a weak reference to the activity, so its delayed messages do not keep
     * a closed screen reachable.
     */
    private final Handler messageHandler = new WeakActivityHandler(this);

    private final View.OnFocusChangeListener focusListener = (v, hasFocus) -> onPictureCodeFocusChange(v, hasFocus);

    // 请求验证码
    private void requestSmsCode() {
        // When the network is down, a toast is shown and no loading dialog opens, so nothing needs
        // dismissing.
        if (NetworkUtils.isNetworkAvailable(context)) {
            // 获取手机号
            phoneNumber = phoneEditText.getText().toString().trim();
            showLoadingDialog("\u6b63\u5728\u83b7\u53d6\u9a8c\u8bc1\u7801...");
            // 调用工具类方法，获取通用的请求参数
            RequestParams mReqParams = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
            String productionDomainUrl = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
            final VerifyCodeRequest request = new VerifyCodeRequest(productionDomainUrl, mReqParams, phoneNumber, "login");
            HttpHelper.get(request.getUrl(), requestTag, new ResponseCallback.StringCallback() {
                @Override
                public void onFailure(final Call call, final Exception e) {
                    // The dialog is closed and the toast shown only when call.isCanceled() is false.
                    if (!call.isCanceled()) {
                        dismissLoadingDialog();
                        GlobalToast.showResource(context, R.string.register_error);
                    }
                }

                @Override
                public void onSuccess(final String responseString, final Call call) {
                    if (!call.isCanceled()) {
                        // If parseResponse returns null, the dialog still closes but no toast
                        // appears.
                        JSONObject success = request.parseResponse(responseString);
                        dismissLoadingDialog();
                        if (success != null) {
                            String code = success.optString("code");
                            String msg = success.optString("msg");
                            // Only the string "200" counts as success. optString returns an empty
                            // string for a missing key, so a reply without a code falls to the
                            // else branch and shows msg, which may also be empty.
                            if ("200".equals(code)) {
                                sendCodeButton.setText("\u8bf7\u67e5\u6536\u77ed\u4fe1\u9a8c\u8bc1\u7801");
                                sendCodeButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                                // Disabling the field keeps the user from editing the number the
                                // code went to. login still reads the text from the field.
                                phoneEditText.setEnabled(false);
                                codeSent = true;
                                GlobalToast.showTimed(context, "\u53d1\u9001\u6210\u529f\uff0c\u8bf7\u67e5\u6536\u77ed\u4fe1\uff01", 3000);
                            } else {
                                GlobalToast.showText(context, msg);
                            }
                        }
                    }
                }
            });
        } else {
            GlobalToast.showResource(context, R.string.global_no_internet);
        }
    }

    private void refreshPictureCode() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            String productionDomainUrl = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
            CaptchaUrl captcha = new CaptchaUrl(productionDomainUrl);
            HttpHelper.get(captcha.getUrl(), requestTag, new ResponseCallback.RawResponseCallback() {
                @Override
                public void onSuccess(final Response response, final Call call) {
                    // requireNonNull throws NullPointerException when the response has no body.
                    final ResponseBody mResponseBody = response.body();
                    Objects.requireNonNull(mResponseBody);
                    final InputStream mInputStream = mResponseBody.byteStream();
                    // decodeStream returns null for data it cannot decode, and
                    // setImageBitmap(null) then clears the image.
                    final Bitmap bitmap = BitmapFactory.decodeStream(mInputStream);
                    pictureCodeImageView.setImageBitmap(bitmap);
                    // Only the first Set-Cookie value is used, cut at its first ';'. For example,
                    // "SID=abc; Path=/" becomes "SID=abc", and a value with no ';' is kept whole.
                    // With no such header, the earlier cookie stays.
                    List<String> mCookies = response.headers().values("Set-Cookie");
                    if (!mCookies.isEmpty()) {
                        String mCookie = mCookies.get(0);
                        int mEnd = mCookie.indexOf(";");
                        sessionCookie = mEnd >= 0 ? mCookie.substring(0, mEnd) : mCookie;
                    }
                }

                @Override
                public void onFailure(final Call call, final Exception e) {
                    // A canceled call fails silently. Any other failure prompts the user to tap
                    // the image, which calls refreshPictureCode again through onClick.
                    if (!call.isCanceled()) {
                        GlobalToast.showText(context, "\u56fe\u7247\u9a8c\u8bc1\u7801\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u70b9\u51fb\u91cd\u8bd5");
                    }
                }
            });
        } else {
            GlobalToast.showResource(context, R.string.global_no_internet);
        }
    }

    /**
     * The phone field's window token stands for the whole activity window, so this hides the
     * keyboard whichever field has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
        }
    }

    /**
     * The hint toast appears every time the captcha field gains focus. Losing focus does nothing.
     */
    private void onPictureCodeFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            GlobalToast.showText(context, "\u8bf7\u586b\u5199\u53f3\u4fa7\u7b49\u5f0f\u7684\u5f97\u6570");
        }
    }

    /**
     * Called from the handler 200 ms after initViews has requested focus on the phone field.
     * SHOW_FORCED asks for the keyboard even without an explicit user request.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) phoneEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(phoneEditText, InputMethodManager.SHOW_FORCED);
        }
    }

    // 打开用户协议的WebView界面
    private void openUserAgreement() {
        // The three open methods build the same WebViewActivity intent with "title" and "url"
        // extras. Only the title text and the URL string resource differ.
        Intent intent = new Intent(LoginBySMSActivity.this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", "\u7528\u6237\u534f\u8bae");
        bundle.putString("url", getResources().getString(R.string.REGISTER_AGREEMENT));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    // 打开儿童隐私政策的WebView界面
    private void openChildrenPrivacyPolicy() {
        Intent intent = new Intent(LoginBySMSActivity.this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", "\u513f\u7ae5\u9690\u79c1\u653f\u7b56");
        bundle.putString("url", getResources().getString(R.string.REGISTER_PRIVACYT_CHILDREN));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    // 打开隐私政策的WebView界面
    private void openPrivacyPolicy() {
        Intent intent = new Intent(LoginBySMSActivity.this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", "\u9690\u79c1\u653f\u7b56");
        bundle.putString("url", getResources().getString(R.string.REGISTER_PRIVACYT));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The checks run in a fixed order: empty fields first, then the agreement checkbox, then the
     * network.
     */
    private void login() {

        phoneNumber = phoneEditText.getText().toString().trim();
        String pictureCodeStr = pictureCodeEditText.getText().toString().trim();
        String verifyCode = verifyCodeEditText.getText().toString().trim();

        // 非空验证
        if (StringUtils.isEmpty(phoneNumber) ||
                StringUtils.isEmpty(pictureCodeStr) ||
                StringUtils.isEmpty(verifyCode)) {
            // If any of the three fields is blank after trimming, login returns with no message
            // and no dialog.
            return;
        }
        // 验证是否同意用户协议和隐私政策
        if (!agreeCheckBox.isChecked()) {
            GlobalToast.showText(context, "\u8bf7\u52fe\u9009\u540c\u610f\u7528\u6237\u534f\u8bae\u548c\u9690\u79c1\u653f\u7b56");
            return;
        }
        // 验证网络情况
        if (NetworkUtils.isNetworkAvailable(context)) {
            showLoadingDialog("\u6b63\u5728\u767b\u5f55\u4e2d...");
            // 调用工具类方法，获取通用的请求参数
            RequestParams mReqParams = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
            // Only the login request overwrites key with the device id. The SMS-code request
            // leaves it as the builder set it.
            mReqParams.key = DeviceIdUtils.getDeviceId(getApplicationContext());
            String productionDomainUrl = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
            Map<String, String> reqHeaders = new HashMap<>();
            // The header carries whatever refreshPictureCode last stored. A captcha answer typed
            // against an older image therefore travels with the newer cookie.
            reqHeaders.put("cookie", sessionCookie);
            final SmsLoginRequest request = new SmsLoginRequest(productionDomainUrl, mReqParams, phoneNumber, verifyCode, pictureCodeStr);
            HttpHelper.post(request.getUrl(), request.getParams(), reqHeaders, requestTag, new ResponseCallback.StringCallback() {
                @Override
                public void onFailure(final Call call, final Exception e) {
                    if (!call.isCanceled()) {
                        dismissLoadingDialog();
                        GlobalToast.showResource(context, R.string.login_error);
                    }
                }

                @Override
                public void onSuccess(final String responseString, final Call call) {
                    if (!call.isCanceled()) {

                        // A null or empty result shows the generic login_error_cv message. Values
                        // are read by key and cast to String.
                        final ContentValues mData = request.parseResponse(responseString);
                        dismissLoadingDialog();
                        if (mData != null && mData.size() > 0) {
                            // The status is compared as the string "200", the same way as in
                            // requestSmsCode.
                            String mStatus = (String) mData.get("code");
                            if ("200".equals(mStatus)) {
                                GlobalToast.showResource(context, R.string.login_success);
                                // 保存登录成功的状态
                                MyApplication.isInitialized = true;
                                // 保存登录用户信息
                                UserProfile user = new UserProfile();
                                // The server's "username" value is stored as the profile's mobile
                                // number.
                                user.setUid((String) mData.get("uid"));
                                user.setMobile((String) mData.get("username"));
                                user.setNickname((String) mData.get("nickname"));
                                UserDao.saveUser(user);
                                // 也把数据放到 AppConfig 里面一份
                                AppConfig.getInstance().putString("uid", user.getUid());
                                AppConfig.getInstance().putString("username", user.getMobile());
                                AppConfig.getInstance().putString("nickname", user.getNickname());
                                // 设置需要自动获取用户教材的标记
                                AppConfig.getInstance().putBoolean("needAutoGetUserBook", Boolean.TRUE);
                                // Leaves the screen 2000 ms later so the success toast can be
                                // seen. onPause leaves this message queued, so the screen still
                                // closes if it pauses within that time.
                                messageHandler.sendEmptyMessageDelayed(MSG_FINISH_ACTIVITY, 2000);
                            } else {
                                GlobalToast.showTimed(context, (String) mData.get("msg"), 3000);
                            }
                        } else {
                            GlobalToast.showResource(context, R.string.login_error_cv);
                        }
                    }
                }
            });
        } else {
            GlobalToast.showResource(context, R.string.global_no_internet);
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.login_sms_activity_layout);
    }

    @Override
    protected void findViews() {
        headLeftImageView = (ImageView) findViewById(R.id.head_left);
        headRightImageView = (ImageView) findViewById(R.id.head_right);
        headTitleTextView = (TextView) findViewById(R.id.head_title);
        phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        verifyCodeEditText = (EditText) findViewById(R.id.verifyEditText);
        privacyTextView = (TextView) findViewById(R.id.privacyTextView);
        agreementTextView = (TextView) findViewById(R.id.agreementTextView);
        childrenPrivacyTextView = (TextView) findViewById(R.id.childrenPrivacyTextView);
        loginButton = (Button) findViewById(R.id.login_btn);
        sendCodeButton = (Button) findViewById(R.id.verifyButton);
        pictureCodeEditText = (EditText) findViewById(R.id.verifyPictureCodeEditText);
        pictureCodeImageView = (ImageView) findViewById(R.id.verifyPictureCodeImageView);
        agreeCheckBox = (CheckBox) findViewById(R.id.checkbox1);
    }

    @Override
    protected void initBundle(final Bundle savedInstanceState) {
    }

    @Override
    protected void initViews() {
        // setFlags replaces the paint's whole flag set with the underline flag alone, rather than
        // adding underline to the existing flags.
        privacyTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        childrenPrivacyTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        agreementTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        headRightImageView.setVisibility(View.INVISIBLE);
        phoneEditText.setText("");
        headTitleTextView.setText("\u901a\u8fc7\u77ed\u4fe1\u9a8c\u8bc1\u7801\u767b\u5f55");
        phoneEditText.setFocusable(true);
        phoneEditText.setFocusableInTouchMode(true);
        phoneEditText.requestFocus();
        // The keyboard is shown through the handler instead of directly. onPause removes this
        // message if the screen pauses before the 200 ms pass.
        messageHandler.sendEmptyMessageDelayed(MSG_SHOW_KEYBOARD, 200);
        // A captcha is fetched each time initViews runs, so the session cookie starts out set from
        // this first response.
        refreshPictureCode();
    }

    @Override
    protected void setListeners() {
        // Every click listener here is the activity itself, and onClick tells the views apart by
        // id.
        loginButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        headLeftImageView.setOnClickListener(this);
        verifyCodeEditText.setOnEditorActionListener(this);
        pictureCodeImageView.setOnClickListener(this);

        privacyTextView.setOnClickListener(this);
        childrenPrivacyTextView.setOnClickListener(this);
        agreementTextView.setOnClickListener(this);

        // Only the captcha field gets the focus listener, so the hint toast is tied to that field.
        pictureCodeEditText.setOnFocusChangeListener(focusListener);
    }

    @Override
    protected void initData() {

    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // The case labels are resource ids, which are not compile-time constants in library
        // modules. That is why the lint check above is suppressed.
        switch (v.getId()) {
            case R.id.head_left:
                hideKeyboard();
                onBackPressed();
                break;
            case R.id.login_btn:
                hideKeyboard();
                login();
                break;
            case R.id.verifyButton:
                // This gate uses codeSent, so after one successful send the button never starts
                // another SMS request on this screen.
                if (codeSent) {
                    GlobalToast.showText(context, "\u5df2\u53d1\u9001\u9a8c\u8bc1\u7801\uff0c\u8bf7\u67e5\u6536\u77ed\u4fe1");
                } else {
                    requestSmsCode();
                }
                break;
            case R.id.verifyPictureCodeImageView:
                refreshPictureCode();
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
        }
        // super.onClick runs after every case, including ids that no case matches.
        super.onClick(v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs after super.onDestroy and clears every queued message. A finish still pending
        // from a login less than 2000 ms earlier is dropped with them.
        messageHandler.removeCallbacksAndMessages(null);
        ActivityStackUtils.release(BaseApplication.getInstance());
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Login starts on the IME Done action or on an Enter key event. event is null for plain
        // IME actions, hence the check. Returning true consumes the action.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideKeyboard();
            login();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing drops the delayed keyboard request; the delayed finish after login stays pending.
        messageHandler.removeMessages(MSG_SHOW_KEYBOARD);
    }

    private static class WeakActivityHandler extends Handler {
        private final WeakReference<LoginBySMSActivity> activityRef;

        public WeakActivityHandler(LoginBySMSActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is ignored.
            if (activityRef.get() == null) {
                return;
            }
            int i = msg.what;
            // The finish message calls onBackPressed, so leaving after login takes the same path
            // as the header's left button.
            if (i == MSG_FINISH_ACTIVITY) {
                // 登录成功后返回上一页
                activityRef.get().onBackPressed();
            } else if (i == MSG_SHOW_KEYBOARD) {
                //显示软键盘
                activityRef.get().showKeyboard();
            }
        }
    }

}
