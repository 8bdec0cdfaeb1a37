/*
 * Runs an exercise session for one chapter. The questions come from the launching Intent or from
 * saved state; when none are given, they are fetched from the server using the chapter's catalog
 * and edition id, and each question is shown as one page of a ViewPager. While a fetched set is
 * loaded, a one-second timer counts elapsed seconds. After an answer, showAnswerFeedback shows
 * right or wrong feedback and posts a delayed message, which NextQuestionHandler turns into a
 * moveToNext call. The pager listener, the header update and the feedback code share currentIndex,
 * questions and currentQuestion. Once every question has result 0 or 1, the result page is started
 * with the time, the list and the chapter, and this page closes.
 */
package com.mibevel.PrimaryClassPhone.test.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.study.ChapterRecord;
import app.study.UserHistory;
import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.test.adapter.QuestionPagerAdapter;
import com.mibevel.PrimaryClassPhone.tool.html5.H5Activity;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.NetworkUtils;
import com.utils.TimeUtils;
import com.view.GlobalToast;
import data.UserStudyHistoryDao;
import exam.ExamListRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 练习题页面Activity。
 * 承载 ViewPager，通过 QuestionPagerAdapter 展示每道题。
 * 负责：加载习题列表、计时、答题后自动跳转下一题、完成后进入结果页。
 */
public class TestActivity extends BaseActivity {

    /** 自动跳转下一题的消息常量，Handler 收到此消息后轮播到下一题 */
    public static final int NEXT_QUESTION_MESSAGE = 400;

    /** 当前习题在列表中的索引 */
    public int currentIndex = 0;

    /** 已用答题时间（秒），由定时器每秒递增 */
    private int useTimeSeconds = 0;

    private ImageView headLeftView;
    private ImageView headRightView;
    private TextView titleView;
    private TextView questionTypeView;
    private TextView questionIndexView;
    private TextView resultTextView;
    private TextView resultTipTextView;
    /**
     * Shows elapsed time as formatted by TimeUtils.formatTime. It is hidden when the question list
     * arrives with the Intent or saved state.
     */
    private TextView timeTextView;

    /**
     * Holds one page per entry of questions. The page-change listener and moveToNext keep the
     * selected page and currentIndex equal.
     */
    private ViewPager questionContainer;
    /**
     * Feedback banner. showAnswerFeedback shows it; moveToNext and every page selection hide it.
     */
    private View resultView;

    /** 自动跳转下一题的 Handler，延迟 3 秒后发送 */
    private final Handler nextHandler = new NextQuestionHandler(this);
    /**
     * Created only in startTimer, which runs only when the questions must be fetched, so this
     * stays null for a list passed in. releaseResources removes its posts and sets it to null.
     */
    private Handler timerHandler;

    /** 当前题的历史记录（含答案、答对答错结果） */
    private UserHistory currentQuestion;

    /** 所有习题数据列表，从服务器拉取 */
    private ArrayList<UserHistory> questions;

    /** 当前章节信息，用于标题展示和结果页 */
    private ChapterRecord chapterSection;

    /** ViewPager 适配器 */
    private QuestionPagerAdapter questionAdapter;

    /** 标记题目数据是否已加载完成，定时器据此决定是否计时 */
    private boolean questionsLoaded;

    /**
     * Handler 内部类，持有 Activity 弱引用避免内存泄漏。
     * 收到 NEXT_QUESTION_MESSAGE 时调用 moveToNext() 切换到下一题。
     */
    private static class NextQuestionHandler extends Handler {

        /**
         * A weak reference, so a message still queued after the page is gone does not keep the
         * activity reachable.
         */
        private final WeakReference<TestActivity> mActivity;

        public NextQuestionHandler(TestActivity activity) {
            mActivity = new WeakReference<TestActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the activity has been collected is dropped.
            if (mActivity.get() == null) {
                return;
            }
            switch (msg.what) {
                case NEXT_QUESTION_MESSAGE:
                    // Only NEXT_QUESTION_MESSAGE is acted on; any other what value is ignored.
                    mActivity.get().moveToNext();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 检查是否所有题目都已作答。
     * 若全部题目结果均为 0 或 1，则进入结果页并关闭自身。
     */
    private void finishIfAllAnswered() {
        // Example: with 10 questions, all with result 0 or 1, unanswered is 0, so the result page
        // opens and this page finishes. If even one has another result value, nothing happens.
        if (questions != null) {
            int answeredCount = countAnswered();
            int unanswered = questions.size() - answeredCount;
            if (unanswered <= 0) {
                // The result page is started before finishing, while questions and chapterSection
                // are still set; releaseResources clears them later, in onDestroy.
                openResult();
                onBackPressed();
            }
        }
    }

    /**
     * 从服务器拉取习题列表。
     * 通过 ExamListRequest 获取当前章节的所有习题，解析后更新 UI。
     * 加载完成后隐藏进度条、显示题目内容。
     */
    private void loadQuestions() {
        // With no network or no chapter, nothing is requested. The timer already started by
        // initViews keeps ticking but never counts, because questionsLoaded stays false.
        if (NetworkUtils.isNetworkAvailable(mActivity) && chapterSection != null) {
            showLoading("系统正在智能出题...");
            // Each request passes a fresh random long, as a string, to getRequestParams.
            RequestParams mRequestParams = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
            String mUserName = AppConfig.getInstance().getString("username");
            final ExamListRequest mExamRequest = new ExamListRequest(getResources().getString(R.string.PRODUCTION_DOMAIN_URL),
                    mRequestParams,
                    mUserName,
                    chapterSection.getCatalog(),
                    chapterSection.getEditionId());
            // The request is tagged with mRequestTag. A call that reports isCanceled is ignored by
            // both callbacks below.
            HttpHelper.get(mExamRequest.fetchExamList(), mRequestTag, new ResponseCallback.StringCallback() {

                @Override
                public void onFailure(okhttp3.Call call, Exception paramException) {
                    // When call.isCanceled() is true the failure is ignored and the page stays open.
                    // Otherwise any failure shows the toast and closes the page.
                    if (!call.isCanceled()) {
                        hideLoading();
                        GlobalToast.showMessageWithDuration(mActivity, "暂未开通", 3000);
                        onBackPressed();
                    }
                }

                @Override
                public void onSuccess(String response, okhttp3.Call call) {
                    // With call.isCanceled() true the response is dropped and nothing on screen changes.
                    if (call.isCanceled()) {
                        return;
                    }
                    // A null or empty parse result counts as no questions for this chapter: the
                    // page shows the toast and closes.
                    List<UserHistory> history = mExamRequest.parseExamList(response);
                    hideLoading();
                    if (history != null && history.size() > 0) {
                        // From here on the timer counts, so only time spent after the questions
                        // arrive is measured.
                        questionsLoaded = true;
                        // The ArrayList type lets the list go into Bundles through putSerializable
                        // in openResult and onSaveInstanceState.
                        questions = (ArrayList<UserHistory>) history;
                        // setupPager runs first to attach the adapter at currentIndex;
                        // updateQuestionHeader then fills the header for that same index.
                        setupPager();
                        updateQuestionHeader();
                    } else {
                        GlobalToast.showMessageWithDuration(mActivity, "暂未开通", 3000);
                        onBackPressed();
                    }

                }
            });
        }
    }

    /**
     * 统计已作答的题目数量（结果为 0 或 1）。
     */
    private int countAnswered() {
        // Null entries and any result other than 0 or 1 count as unanswered. Callers must ensure
        // questions is non-null; finishIfAllAnswered checks this.
        int count = 0;
        for (UserHistory question : questions) {
            if (question!= null && (question.getResult()==0
                                    || question.getResult()==1)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 启动 1 秒间隔的定时器，更新 timeTextView 显示已用时间。
     * 仅在 questionsLoaded 为 true 时计时。
     */
    private void startTimer() {
        // The runnable re-posts itself every second and increments useTimeSeconds only while
        // questionsLoaded is true. Example: after 75 counted ticks, the text is
        // TimeUtils.formatTime(75).
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (questionsLoaded) {
                    useTimeSeconds++;
                    timeTextView.setText(TimeUtils.formatTime(useTimeSeconds));
                }
                // It re-posts even on ticks that count nothing, so the loop runs during loading
                // too. It stops only when releaseResources removes the handler's callbacks.
                timerHandler.postDelayed(this, 1000);
            }
        };
        // A no-argument Handler binds to the calling thread's Looper, so the ticks run on the
        // thread that called startTimer.
        timerHandler = new Handler();
        timerHandler.postDelayed(runnable, 1000);
    }

    /**
     * 更新题头区域：显示题型名称和题号进度。
     * 题型根据 timesAnswered 判断：0=填空、1=选择、2=判断。
     */
    private void updateQuestionHeader() {
        // When currentIndex is at or past the list size, the index text has no total, and the type
        // label and currentQuestion keep their previous values.
        if (questions != null && currentIndex >= 0) {
            if (currentIndex < questions.size()) {
                // Example: currentIndex 2 in a list of 10 shows 第 3 题 / 共 10 题.
                questionIndexView.setText("第 " + (currentIndex + 1) + " 题 / 共 " + questions.size() + " 题");
            } else {
                questionIndexView.setText("第 " + (currentIndex + 1) + " 题");
            }
            if (currentIndex < questions.size()) {
                currentQuestion = questions.get(currentIndex);
                // A null entry leaves the type label as it was.
                if(currentQuestion!=null) {
                    if (currentQuestion.getTimesAnswered() == 0) {
                        questionTypeView.setText("填空题型");
                    } else if (currentQuestion.getTimesAnswered() == 1) {
                        questionTypeView.setText("选择题型");
                    } else if (currentQuestion.getTimesAnswered() == 2) {
                        questionTypeView.setText("判断题型");
                    } else {
                        questionTypeView.setText("其它题型");
                    }
                }
            }
        }
    }

    /**
     * 跳转到结果页。
     * 将用时、题目列表和章节信息传递给 TestResultActivity。
     */
    private void openResult() {
        // The receiving page gets the values under the keys useTime, questions and chapterSection.
        // When the list came with the Intent, useTime is 0, because questionsLoaded is never set
        // and the timer never starts.
        Intent tResult = new Intent(mActivity,TestResultActivity.class);
        Bundle tBundle = new Bundle();
        tBundle.putInt("useTime", useTimeSeconds);
        tBundle.putSerializable("questions", questions);
        tBundle.putSerializable("chapterSection", chapterSection);
        tResult.putExtras(tBundle);
        startActivity(tResult);
    }

    /**
     * 设置 ViewPager 的适配器并定位到当前题。
     */
    private void setupPager() {
        // Nothing is attached when the list is empty or the chapter is missing. The title is the
        // chapter's section name.
        if (questions != null && questions.size() > 0 && chapterSection != null) {
            titleView.setText(chapterSection.getSectionName());
            questionAdapter = new QuestionPagerAdapter(this, questions);
            questionContainer.setAdapter(questionAdapter);
            // Positions the pager at currentIndex, which may have come from the Intent's or saved
            // state's index.
            questionContainer.setCurrentItem(currentIndex);
        }
    }

    /** 获取当前题的索引 */
    public int getCurrentIndex(){
        return currentIndex;
    }

    /**
     * 切换到下一题：currentIndex 递增，ViewPager 滚动到对应页。
     * 隐藏结果提示，检查是否全部答完。
     */
    public void moveToNext() {
        if (questions != null) {
            // On the last question the index is not incremented and the pager stays where it
            // is, and only the all-answered check can close the page.
            if (questions.size() > currentIndex + 1) {
                currentIndex++;
                questionContainer.setCurrentItem(currentIndex);
                resultView.setVisibility(View.GONE);
            }
            // The check runs on every call. So on the last question, the auto-advance ends in the
            // result page once all questions are answered.
            finishIfAllAnswered();
        }
    }

    /**
     * 答题后显示正误反馈：
     * - 答对：显示正确提示 "回答正确！"
     * - 答错：显示错误提示 + 正确答案文本
     * 3 秒后通过 nextHandler 自动跳转下一题。
     */
    public void showAnswerFeedback() {
        if (questions == null) {
            return;
        }
        // Reads the entry at currentIndex. Its result must already hold the answer outcome,
        // because only that value selects the branch below.
        currentQuestion = questions.get(currentIndex);
        if(currentQuestion == null){
            return;
        }
        // Result 1 shows the right banner. Result 0 shows the wrong banner with the entry's
        // getChapterName text as the answer. Any other value hides the banner.
        if (currentQuestion.getResult() == 1) {
            resultView.setVisibility(View.VISIBLE);
            resultView.setBackgroundResource(R.drawable.exam_right_tip);
            resultTextView.setVisibility(View.INVISIBLE);
            resultTipTextView.setText("恭喜，回答正确！ ");
        } else if (currentQuestion.getResult() == 0) {
            resultView.setVisibility(View.VISIBLE);
            resultView.setBackgroundResource(R.drawable.exam_wrong_tip);
            resultTextView.setVisibility(View.VISIBLE);
            resultTextView.setText("【答案】 "+currentQuestion.getChapterName());
            resultTipTextView.setText("哎呀，答错啦！ ");
        } else {
            resultView.setVisibility(View.GONE);
        }
        // The advance is posted in all three branches, so even an unrecognised result moves on
        // after 3000 ms unless the page pauses first.
        nextHandler.sendEmptyMessageDelayed(NEXT_QUESTION_MESSAGE, 3000);
    }

    /**
     * 显示退出确认对话框。
     */
    protected void showExitDialog() {
        // Confirming closes the page through onBackPressed. Cancelling only dismisses the dialog
        // and leaves the timer and answers as they were.
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("您是否要停止做题?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

    }

    /** 释放定时器、Handler、题目列表等资源，防止内存泄漏 */
    public void releaseResources() {
        // Pending auto-advance messages are removed before questions is set to null. Any that
        // still arrived would find moveToNext's null check false and do nothing.
        if(nextHandler!=null) {
            nextHandler.removeCallbacksAndMessages(null);
        }
        // Clearing this flag stops counting even if one more timer tick runs.
        questionsLoaded = false;
        if(questions!=null){
            questions.clear();
            questions = null;
        }
        chapterSection = null;
        currentQuestion = null;
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
        }
    }

    /** 绑定布局控件 —— 标题、ViewPager、计时器、结果提示等 */
    @Override
    protected void findViews() {
        headLeftView = (ImageView) findViewById(R.id.head_left);
        headRightView = (ImageView) findViewById(R.id.head_right);
        titleView = (TextView) findViewById(R.id.head_title);
        questionContainer = (ViewPager) findViewById(R.id.questionContainer);
        timeTextView = (TextView) findViewById(R.id.timeTextView);
        questionTypeView = (TextView) findViewById(R.id.questionTypeNameTextView);
        questionIndexView = (TextView) findViewById(R.id.questionIndexTextView);
        resultTextView = (TextView) findViewById(R.id.resultTextView);
        resultTipTextView = (TextView) findViewById(R.id.resultTipTextView);
        resultView = findViewById(R.id.resultView);
    }

    /** 从 Intent 或 savedInstanceState 恢复当前索引、章节信息和题目列表 */
    @Override
    protected void initParams(Bundle savedInstanceState) {
        // Saved state takes precedence over the Intent. Both use the keys index, chapterSection
        // and questions, matching onSaveInstanceState.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("index", 0);
            chapterSection = (ChapterRecord) savedInstanceState.getSerializable("chapterSection");
            questions = (ArrayList<UserHistory>) savedInstanceState.getSerializable("questions");
        }else{
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                currentIndex = bundle.getInt("index", 0);
                chapterSection = (ChapterRecord) bundle.getSerializable("chapterSection");
                // A launch that carries only chapterSection, as from the chapter list, leaves
                // questions null, so initViews fetches them.
                questions = (ArrayList<UserHistory>) bundle.getSerializable("questions");
            }
        }
    }

    /** 初始化基础数据，保存当前章节的学习记录 */
    @Override
    protected void initData() {
        questionsLoaded = false;
        if(chapterSection!=null) {
            // Records this chapter's catalog for the current uid and book. The chapter list reads
            // a recorded catalog by book id to offer continuing.
            UserStudyHistoryDao.saveStudyHistory(AppConfig.getInstance().getString("uid"), chapterSection.getBookId(), chapterSection.getCatalog());
        }
    }

    /** UI 初始化 —— 显示计时器、加载题目数据、设置 ViewPager */
    @Override
    protected void initViews() {
        // The right header button gets an image but stays hidden.
        headRightView.setVisibility(View.GONE);
        headRightView.setImageResource(R.drawable.exam_gongshi);

        // A null list means a fresh session: show and start the timer, then fetch. A list that is
        // already present, for example from restored state, is shown at once with no timer.
        if (questions == null) {
            startTimer();
            timeTextView.setVisibility(View.VISIBLE);
            timeTextView.setText("00:00");
            loadQuestions();//加载数据
        }else{
            timeTextView.setVisibility(View.GONE);
            setupPager();
            updateQuestionHeader();
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.exam_test_activity);
    }

    /**
     * 设置事件监听：
     * - 左上角返回按钮
     * - 右上角公式按钮（跳转 H5 页面查看数学公式）
     * - ViewPager 页码变化时：更新题头索引 + 刷新适配器 + 隐藏结果提示
     */

    @Override
    protected void setListeners() {
        headLeftView.setOnClickListener(this);
        headRightView.setOnClickListener(this);
        questionContainer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // currentIndex follows the selected page, whether the user swiped or moveToNext
                // selected it.
                currentIndex  = position;
                updateQuestionHeader();
                // questionAdapter is set in setupPager, the same place the pager gets the adapter
                // that produces page selections.
                questionAdapter.notifyDataSetChanged();
                resultView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Every close in this class goes through here and gets the same slide transition: back
        // button, exit dialog, load failure and the finish after results.
        mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        finish();
    }

    /** 点击事件：返回按钮关闭页面，公式按钮跳转 H5 页面 */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.head_right:
                // Opens H5Activity with a fixed title and the MATH_URL string resource as url.
                Intent intent = new Intent(mActivity,H5Activity.class);
                Bundle bundle= new Bundle();
                bundle.putString("title", "数学公式");
                bundle.putString("url", getResources().getString(R.string.MATH_URL));
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /** 页面销毁时释放资源 */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The base class is torn down first; then the handlers are cleared and the list and
        // chapter references are dropped.
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key closes the page after a 300 ms delay, through a new Handler on the
            // calling thread, not immediately.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    onBackPressed();
                }
            }, 300);
        }
        // Returning false reports the key event as not handled.
        return false;
    }

    /** 页面暂停时移除待处理的延迟跳转消息 */
    @Override
    protected void onPause() {
        super.onPause();
        if(nextHandler!=null) {
            //自动跳转刷新消息移除
            nextHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A new ArrayList copy is taken at save time, or null is stored when nothing was loaded.
        savedInstanceState.putInt("index", currentIndex);
        savedInstanceState.putSerializable("chapterSection", chapterSection);
        savedInstanceState.putSerializable("questions", questions == null ? null : new ArrayList<UserHistory>(questions));
    }
}
