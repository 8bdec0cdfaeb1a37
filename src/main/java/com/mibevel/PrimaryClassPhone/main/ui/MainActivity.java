/*
 * Main home activity that, on top of the sliding menu set up by BaseMainActivity, hosts one
 * content page, the bookshelf, in R.id.content. onCreate reuses a bookshelf fragment the fragment
 * manager restored or lets showPage add a new one, then tags the device for JPush with the install
 * channel. showPage and hideCurrentPage share currentPage and bookShelfFragment within one
 * transaction. releaseResources frees the bookshelf and unregisters this activity before the base
 * exit path runs.
 */
package com.mibevel.PrimaryClassPhone.main.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.jpush.android.api.JPushInterface;

import com.util.ChannelUtil;
import com.util.StringUtil;
import com.util.log.Logger;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.bookself.BookShelfFragment;
import com.mibevel.PrimaryClassPhone.main.MyApplication;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 名称：MainActivity.java
 * 描述：应用首页Activiy
 */
public class MainActivity extends BaseMainActivity {

    public static final String TAG2 = "MainActivity";

    // 主页-书架
    public static final int PAGE_BOOKSHELF = 1;

    private FragmentManager fragmentManager;
    private BookShelfFragment bookShelfFragment;
    /**
     * Starts at 0, matching no page, so the first showPage hides nothing.
     */
    private int currentPage;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG2, "onCreate");
        setContentView(R.layout.main_activity);

        fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the bookshelf into
        // R.id.content, and reusing it stops showPage from adding a second copy.
        if (fragmentManager.findFragmentById(R.id.content) instanceof BookShelfFragment) {
            bookShelfFragment = (BookShelfFragment) fragmentManager.findFragmentById(R.id.content);
        }
        // Restored case: currentPage is 0, so hideCurrentPage skips, and bookShelfFragment is
        // non-null, so it is shown; fresh case: a new one is added.
        showPage(PAGE_BOOKSHELF);

        // 设置极光推送标签
        String channel = ChannelUtil.getChannel(this);
        // Skipped when the channel is empty, leaving tags untouched; otherwise a one-element set
        // is sent with no result callback.
        if (StringUtil.isNotEmpty(channel)) {
            Set<String> tagSet = new LinkedHashSet<String>();
            tagSet.add(channel);
            JPushInterface.setTags(getApplicationContext(), tagSet, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.debug(TAG2, "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.debug(TAG2, "onRestoreInstanceState");
    }

    /**
     * 名称：setCurrentPage
     * 描述：设置当前页面
     * @param currentPage
     */
    private void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG2, "onNewIntent");
    }

    /**
     * 名称：showPage
     * 描述：显示主页的某个Fragment
     * @param page
     */
    private void showPage(int page) {
        FragmentTransaction trasection = fragmentManager.beginTransaction();
        // Hides the page recorded in currentPage in the same transaction, so the hide and the new
        // show are committed together.
        hideCurrentPage(trasection);

        switch (page) {
            // 首页-书架
            case PAGE_BOOKSHELF: {
                getSlidingMenu().setSlidingEnabled(true);
                // Null means no instance is attached yet, so one is added; otherwise the existing,
                // possibly hidden, instance is shown.
                if (bookShelfFragment == null) {
                    bookShelfFragment = BookShelfFragment.newInstance();
                    trasection.add(R.id.content, bookShelfFragment);
                } else {
                    trasection.show(bookShelfFragment);
                }
                setCurrentPage(PAGE_BOOKSHELF);
                break;
            }
            // Any other value commits only the hide step and leaves currentPage unchanged.
            default:
                break;
        }

        // State loss is allowed so showPage does not throw if it runs after state has been saved.
        trasection.commitAllowingStateLoss();
    }

    /**
     * 名称：hideCurrentPage
     * 描述：隐藏当前显示的主页的某个Fragment
     * @param trasection
     */
    private void hideCurrentPage(FragmentTransaction trasection) {
        if (bookShelfFragment != null && currentPage == PAGE_BOOKSHELF) {
            trasection.hide(bookShelfFragment);
        }
    }

    @Override
    protected void releaseResources() {
        // The fragment releases its own resources before it is removed from the manager.
        if (bookShelfFragment != null) {
            bookShelfFragment.release();
            FragmentTransaction trasection = fragmentManager.beginTransaction();
            trasection.remove(bookShelfFragment);
            trasection.commit();
        }
        bookShelfFragment = null;
        // Unregisters by the string name, before the base class calls MyApplication.exit().
        MyApplication.getInstance().removeActivity("MainActivity");
        Logger.info(TAG2, "已释放MainActivity");
        // Runs last so the bookshelf is gone before the base class removes the menu and finishes
        // the activity.
        super.releaseResources();
    }
}
