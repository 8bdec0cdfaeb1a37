/*
 * Gives screens a common base that registers each activity with the application's activity stack
 * while it lives and runs a fixed sequence of empty hooks from onCreate. A subclass fills in only
 * the hooks it needs and can rely on the content view and found views existing before the data and
 * listener hooks run. It also owns one lazily made loading dialog, which onDestroy dismisses, plus
 * permission checks. Each group of alias methods delegates to a single implementation.
 */
package com.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.mibevel.PrimaryClassPhone.main.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of every screen. onCreate calls the template hooks by role, in this order: layout,
 * arguments, find views, init, fill, listeners. A subclass overrides the names it uses; the others
 * do nothing.
 */
public class BaseActivity extends Activity implements View.OnClickListener {

    /**
     * context, activity and mActivity all point to this instance, so subclasses may use any of the
     * three names.
     */
    protected BaseActivity context;
    protected BaseActivity activity;
    protected BaseActivity mActivity;
    protected String tag;
    protected String requestTag;
    protected String mRequestTag;
    protected String TAG;

    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        mActivity = this;
        TAG = getClass().getSimpleName();
        // Appending the creation time in milliseconds to the class name gives two instances of one
        // screen distinct tags. requestTag and mRequestTag copy it, and the tag can be passed to
        // BaseApplication.addToRequestQueue and cancelPendingRequests.
        tag = TAG + System.currentTimeMillis();
        requestTag = tag;
        mRequestTag = tag;
        // The activity is added here and removed in onDestroy, so the application's stack holds it
        // from creation until destruction.
        MyApplication.getInstance().getActivityStack().addActivity(this);

        // The layout hooks come first so that findViewById calls in later hooks find a content
        // view.
        setLayout();
        setContentLayout();
        initLayout();
        setupContentView();

        // The hooks that take a Bundle receive savedInstanceState, which is null on a first start,
        // so an override must handle null, for example by falling back to the intent extras.
        initData(savedInstanceState);
        readArguments(savedInstanceState);
        initBundle(savedInstanceState);
        initExtras(savedInstanceState);
        initState(savedInstanceState);
        initParams(savedInstanceState);
        initArguments(savedInstanceState);
        restoreState(savedInstanceState);
        readBookArgs(savedInstanceState);
        restoreBook(savedInstanceState);
        handleSavedInstanceState(savedInstanceState);
        readIntentExtras();
        readExtras();

        // Views are looked up before the init and fill hooks, so those hooks can use fields set in
        // findViews or initView.
        findViews();
        bindViews();
        initView();
        initViews();

        initVariables();
        initFields();
        initOptional();
        initPaths();
        initFilePath();
        loadPreferences();
        initObject();
        initOther();
        onCreateExtra();
        initDownloader();
        initData();
        setupData();

        // This is the no-argument initState, a separate overload from initState(Bundle) called
        // earlier.
        initState();
        loadData();
        initViewData();
        setupViews();
        setupView();
        afterViews();
        refreshUi();
        showContent();
        loadContent();
        initReader();
        startLoad();
        loadNextUnitOrRetry();

        setListener();
        setListeners();
        initListener();
        initListeners();
        bindListeners();
        bindClickListeners();
    }

    // layout
    protected void setLayout() {
    }

    protected void setContentLayout() {
    }

    protected void initLayout() {
    }

    protected void setupContentView() {
    }

    // arguments
    protected void initData(Bundle savedInstanceState) {
    }

    protected void readArguments(Bundle savedInstanceState) {
    }

    protected void initBundle(Bundle savedInstanceState) {
    }

    protected void initExtras(Bundle savedInstanceState) {
    }

    protected void initState(Bundle savedInstanceState) {
    }

    protected void initParams(Bundle savedInstanceState) {
    }

    protected void initArguments(Bundle savedInstanceState) {
    }

    protected void restoreState(Bundle savedInstanceState) {
    }

    protected void readBookArgs(Bundle savedInstanceState) {
    }

    protected void restoreBook(Bundle savedInstanceState) {
    }

    protected void handleSavedInstanceState(Bundle savedInstanceState) {
    }

    protected void readIntentExtras() {
    }

    protected void readExtras() {
    }

    // find views
    protected void findViews() {
    }

    protected void bindViews() {
    }

    protected void initView() {
    }

    protected void initViews() {
    }

    // init
    protected void initVariables() {
    }

    protected void initFields() {
    }

    protected void initOptional() {
    }

    protected void initPaths() {
    }

    protected void initFilePath() {
    }

    protected void loadPreferences() {
    }

    protected void initObject() {
    }

    protected void initOther() {
    }

    protected void onCreateExtra() {
    }

    protected void initDownloader() {
    }

    protected void initData() {
    }

    protected void setupData() {
    }

    // fill
    protected void initState() {
    }

    protected void loadData() {
    }

    protected void initViewData() {
    }

    protected void setupViews() {
    }

    protected void setupView() {
    }

    protected void afterViews() {
    }

    protected void refreshUi() {
    }

    protected void showContent() {
    }

    protected void loadContent() {
    }

    protected void initReader() {
    }

    protected void startLoad() {
    }

    protected void loadNextUnitOrRetry() {
    }

    // listeners
    protected void setListener() {
    }

    protected void setListeners() {
    }

    protected void initListener() {
    }

    protected void initListeners() {
    }

    protected void bindListeners() {
    }

    protected void bindClickListeners() {
    }

    /**
     * Subclasses that handle clicks override this; calling super here does nothing.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before teardown, so a showing dialog is not left attached to a
        // destroyed window.
        dismissLoading();
        MyApplication.getInstance().getActivityStack().removeActivity(this);
        super.onDestroy();
    }

    /** The one loading dialog, under every name the screens call it by. */
    public void showLoading(String message) {
        // A finishing activity can no longer show a window, so the call is dropped.
        if (isFinishing()) {
            return;
        }
        // The dialog is made once and reused: later calls only change the message, and show is
        // skipped while it is already showing.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            // Back cancels the dialog, but a touch outside it does not.
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.setMessage(message);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void showLoading() {
        showLoading("正在加载...");
    }

    public void showLoadingDialog(String message) {
        showLoading(message);
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void hideLoading() {
        dismissLoading();
    }

    public void dismissLoadingDialog() {
        dismissLoading();
    }

    /** The permissions of the list that are not granted yet. */
    public List<String> findDeniedPermissions(String[] permissions) {
        // An empty result means every given permission is granted; an empty input also gives an
        // empty list.
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public List<String> getDeniedPermissions(String[] permissions) {
        return findDeniedPermissions(permissions);
    }

    public List<String> getUngrantedPermissions(String[] permissions) {
        return findDeniedPermissions(permissions);
    }

    public List<String> findUngrantedPermissions(String[] permissions) {
        return findDeniedPermissions(permissions);
    }

    /** True when every result of a permission request is granted. */
    public boolean verifyPermissions(int[] grantResults) {
        // An empty results array, which a cancelled request gives, counts as all granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean isAllGranted(int[] grantResults) {
        return verifyPermissions(grantResults);
    }

    public boolean hasDenied(int[] grantResults) {
        return !verifyPermissions(grantResults);
    }

    /** Tells the user when a permission the screen asked for was refused. */
    public void handlePermissionResult(int[] grantResults) {
        // The toast appears only if at least one result is denied, so an empty array shows
        // nothing.
        if (hasDenied(grantResults)) {
            Toast.makeText(this, "权限被拒绝，请在系统设置中开启", Toast.LENGTH_SHORT).show();
        }
    }
}
