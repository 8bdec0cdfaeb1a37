/*
 * Builds the main screen's base: a sliding-menu activity whose behind view holds a MenuFragment,
 * plus a back-key exit flow. onCreate runs initActivity (self reference, application lookup,
 * registration on the application's activity stack) before setupSlidingMenu, which needs the menu
 * fragment that initActivity may create. The back key opens a confirm dialog; confirming calls
 * releaseResources, which subclasses override to free their own content first and then call this
 * version to drop the menu, call MyApplication.exit() and finish.
 */
package com.mibevel.PrimaryClassPhone.main.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.menu.MenuFragment;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.view.slidingmenu.SlidingFragmentActivity;
import com.view.slidingmenu.SlidingMenu;

/**
 * 名称：BaseMainActivity.java
 * 描述：主界面Activity的基类
 */
public class BaseMainActivity extends SlidingFragmentActivity {
    public static final String TAG = "BaseMainActivity";

    // 左侧导航滑动菜单
    public MenuFragment menuFragment;
    // 用于管理整个应用程序
    private MyApplication app;

    /**
     * Self reference set in initActivity, so it is null until onCreate has run.
     */
    protected BaseMainActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化Activity所需的一些数据
        initActivity(savedInstanceState);
        // 设置滑动菜单
        setupSlidingMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is not called for any key, so key handling that would come from the
        // superclass does not run here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:// back键
                showExitDialog();
                break;
            default:
                break;
        }
        // Returned for every key, including back after the dialog is shown.
        return false;
    }

    /**
     * 名称：initActivity
     * 描述：初始化Activity所需的一些数据
     *
     * @param savedInstanceState
     */
    private void initActivity(Bundle savedInstanceState) {
        activity = BaseMainActivity.this;

        app = (MyApplication) getApplication();

        // With saved state no fragment is made here, but setupSlidingMenu still creates one
        // because menuFragment is null, so after onCreate it is always set.
        if (savedInstanceState == null) {
            // MenuFragment：左侧导航滑动菜单
            menuFragment = MenuFragment.newInstance(activity);
        }

        // Registers this instance with the application's activity stack, which
        // MyApplication.exit() works from.
        app.getActivityStack().addActivity(this);
    }

    /**
     * 名称：setupSlidingMenu
     * 描述：设置滑动菜单
     */
    private void setupSlidingMenu() {
        // Covers the restored-state case in which initActivity skipped creation.
        if (menuFragment == null)
            // MenuFragment：左侧导航滑动菜单
            menuFragment = MenuFragment.newInstance(activity);
        if(menuFragment != null) {
            // 左侧导航菜单
            setBehindContentView(R.layout.main_menu_frame);
            FragmentTransaction t = getSupportFragmentManager()
                    .beginTransaction();
            // replace rather than add, so a menu fragment the fragment manager restored into
            // menu_frame is swapped for the new instance instead of stacking on it.
            t.replace(R.id.menu_frame, menuFragment);
            t.commit();

            // Shadow, offset, fade and scroll-scale settings only shape how the behind view looks
            // and moves while sliding.
            SlidingMenu sm = getSlidingMenu();
            // 左侧导航菜单阴影宽度
            sm.setShadowWidthRes(R.dimen.shadow_width);
            // 左侧导航菜单阴影图片
            sm.setShadowDrawable(R.drawable.main_left_navigation_shadow);
            // 左侧导航菜单偏移范围
            sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            // 左侧导航菜单渐变时能修改透明度
            sm.setFadeDegree(0.25f);
            // 设置左菜单背景颜色渐变
            sm.setBehindScrollScale(0.25f);
            // 设置内容区域的触摸模式
            sm.setTouchModeAbove(0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 名称：showExitDialog
     * 描述：显示退出对话框
     */
    protected void showExitDialog() {
        // Cancel only dismisses the dialog; only the positive button leads to releaseResources.
        new AlertDialog.Builder(BaseMainActivity.this)
                .setTitle("温馨提示")
                .setMessage("您确定要退出吗?")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // Dynamic dispatch sends this to a subclass override when one
                                // exists, e.g. MainActivity's, which ends by calling back up here.
                                releaseResources();
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * 名称：releaseResources
     * 描述：释放资源并退出
     */
    protected void releaseResources() {
        if (menuFragment != null) {
            menuFragment.releaseResources();
            FragmentTransaction trasection = getSupportFragmentManager()
                    .beginTransaction();
            trasection.remove(menuFragment);
            // Allows state loss because exit can run after state has been saved, when a plain
            // commit would throw.
            trasection.commitAllowingStateLoss();
        }
        menuFragment = null;
        // Runs after the menu fragment is removed and the field cleared, so it no longer refers to
        // the menu.
        MyApplication.exit();
        // MainActivity takes itself off the stack first, so exit() does not finish it.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops references to the application and menu after the superclass teardown.
        super.onDestroy();
        app = null;
        menuFragment = null;
    }
}
