/*
 * Shows the result of a finished quiz: it tallies right and wrong answers, stores each answer
 * locally, shows time used, counts, correct rate and a per-question list, then uploads pending
 * answers on Wi-Fi. initData takes the time, chapter record and question list from saved state or
 * intent extras. saveAnswerRecords, run from loadData, is the only code that fills the right and
 * wrong counts, so it has to run before refreshUi shows them. The buttons reopen TestActivity to
 * show the analysis or redo the test, and openQuestionAt opens one question; clearData drops the
 * shared references when the screen is destroyed.
 */
package com.mibevel.PrimaryClassPhone.test.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.test.adapter.ResultGridAdapter;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.StringCallback;
import com.utils.NetworkUtils;
import com.utils.StringUtils;
import com.utils.TimeUtils;

import app.book.Book;
import app.book.BookDao;
import app.log.Log;
import app.study.ChapterRecord;
import app.study.UserHistory;
import app.study.UserHistoryDao;
import exam.ExamScoreRequest;

import okhttp3.Call;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * 课程/测验结果显示
 * 
 */
public class TestResultActivity extends BaseActivity {
	/**
	 * Answered questions, each with a result: 1 counts as right, 0 as wrong, and any other value
	 * counts as neither. The list is passed on to TestActivity for the analysis.
	 */
	private ArrayList<UserHistory> questions;
	private ChapterRecord chapterRecord;
	private TextView rateText;
	private TextView usedTimeText;
	private TextView rightText;
	private TextView errorText;
	/**
	 * Restored under the key "useTime" with a default of 0, and shown through
	 * TimeUtils.formatSeconds.
	 */
	private int useTime = 0;// 完成测验用时间s
	/**
	 * Both counts start at zero and are only ever incremented, by saveAnswerRecords.
	 */
	private int rightCount = 0;
	private int errorCount = 0;
	private Button analysisButton;
	private Button redoButton;
	private ImageView headLeftIcon;
	private ImageView headRightIcon;
	private TextView headTitleText;
    private ListView questionListView;
    private MediaPlayer mediaPlayer;
	
    /**@desn 保存做题记录*/
	private void saveAnswerRecords(){
		// Example: results [1, 0, 1, 2] give rightCount 2 and errorCount 1, and all four records
		// are saved if the user is logged in.
		if(this.questions == null) return;
		// The local record is keyed by the "uid" setting, while the upload in autoSynQuestion
		// checks the "username" setting.
		String username = AppConfig.getInstance().getString("uid");
		for(UserHistory record:this.questions){
        	if(record!=null){
        		if(record.getResult()==0) errorCount ++;
        		if(record.getResult()==1) rightCount ++;
        		// Answers are stored locally only when the login flag is set and a uid is
        		// present; the counts are kept either way.
        		if(MyApplication.isInitialized && StringUtils.isNotEmpty(username)){
        			Log.info(tag, "插入做题记录:"+record.getQuestionId());
             		// This reads the book id from chapterRecord, so a chapter record must be
             		// present whenever the login flag is set and a uid exists.
             		UserHistoryDao.saveAnswer(username,chapterRecord.getBookId(),record.getQuestionId(), record.getCatalog(), record.getResult());
        		}
        	}
        }
	}

	/**@desn 查看全部答案解析*/
	private void openAnalysis(){
		Intent intent = new Intent(activity, TestActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("chapterSection", chapterRecord);
        bundle.putSerializable("questions", questions);
        intent.putExtras(bundle);
        startActivity(intent);
	}
	
	/**@desn 重做*/
	private void openRedo(){
		// Without a network connection, redo does nothing and shows no message.
		if(NetworkUtils.isNetworkAvailable(activity)){
			Intent intent = new Intent(activity, TestActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("chapterSection", chapterRecord);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**@desn 显示题目列表答题情况*/
	private void showResultList() {
		if(this.questions != null){
			ListAdapter adapter = new ResultGridAdapter(TestResultActivity.this, this.questions);
			this.questionListView.setAdapter(adapter);
		}
	}
	
	/**@desn 同步做题数据*/
	private void autoSynQuestion() {
		if (!MyApplication.isInitialized) return;
		String username = AppConfig.getInstance().getString("username");
		if (!StringUtils.isNotEmpty(username)) return;
		// Syncing runs only on Wi-Fi, with the login flag set and a non-empty username.
		if(NetworkUtils.isWifiConnected(activity)){
			// Records not yet uploaded; each one is filled with its book's edition id in status
			// and subject id in sequence before being sent.
			List<UserHistory> items = UserHistoryDao.listPending();
			if(items!=null && items.size()>0){
				UserHistory item;
				Book book;
				for (int i = 0; i < items.size(); i++) {
					item = items.get(i);
					if(item != null){
						book = BookDao.findBook(item.getBookId());
						if(book != null){
							item.setStatus(book.getEditionId());
							item.setSequence(book.getSubjectId());
						}
					}
				}
				
				// A new random long, as a string, is passed to getRequestParams on every sync.
				RequestParams requestParams = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
				String domain_url = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
				final ExamScoreRequest request = new ExamScoreRequest(domain_url, requestParams, items);
				HttpHelper.post(request.getSubmitUrl(), request.buildParams(), tag, new StringCallback() {
                    @Override
					public void onSuccess(String result, Call call) {
                    	if(call.isCanceled()){
							return;//请求取消
						}
                        JSONObject json = request.parseResponse(result);
                        // Only a response code of "200" clears the pending state. Failures and
                        // other codes leave the records pending, so the next sync sends them
                        // again.
                        if (json != null && "200".equals(json.optString("code"))) {
                        	//已提交远程服务器，更新本地状态
                			UserHistoryDao.resetPending(items);
                			Log.info(tag, "已更新做题数据");
                  		}
					}
					
					@Override
                    public void onFailure(Call call, Exception e) {
					}
				});
			}
		}
	}
	
	@Override
	protected void initView() {
		this.headLeftIcon = (ImageView) findViewById(R.id.head_left);
		this.headRightIcon = (ImageView) findViewById(R.id.head_right);
		this.headTitleText = (TextView) findViewById(R.id.head_title);
		this.analysisButton = (Button) findViewById(R.id.questionAnalysisButton);
		this.redoButton = (Button) findViewById(R.id.questionRedoButton);
		this.usedTimeText = (TextView) findViewById(R.id.usedTimeTextView);
		this.rightText = (TextView) findViewById(R.id.rightTextView);
		this.errorText = (TextView) findViewById(R.id.errorTextView);
		this.rateText = (TextView) findViewById(R.id.rateTextView);
		this.questionListView = (ListView) findViewById(R.id.questionListView);
		this.questionListView.setVerticalScrollBarEnabled(false);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// Saved state takes priority over the intent, so values restored after the process is
		// killed win over the original extras.
		if(null != savedInstanceState){//内存重启恢复数据
			this.useTime = savedInstanceState.getInt("useTime", 0);
			this.chapterRecord = (ChapterRecord) savedInstanceState.getSerializable("chapterSection");
			this.questions = (ArrayList<UserHistory>) savedInstanceState.getSerializable("questions");
		} else {
			Bundle b = getIntent().getExtras();
			if(null != b){
				this.useTime = b.getInt("useTime", 0);
				this.chapterRecord = (ChapterRecord) b.getSerializable("chapterSection");
				this.questions = (ArrayList<UserHistory>) b.getSerializable("questions");
			}
		}
	}

	@Override
	protected void loadData() {
		saveAnswerRecords();
	}

	@Override
	protected void refreshUi() {
		if(chapterRecord != null) this.headTitleText.setText("练习报告");
		this.headRightIcon.setVisibility(View.GONE);
		//统计内容
		this.usedTimeText.setText(TimeUtils.formatSeconds(this.useTime));
		this.rightText.setText(String.valueOf(rightCount)+" 题");
		this.errorText.setText(String.valueOf(errorCount)+" 题");
		if(questions != null){
			NumberFormat formatter = NumberFormat.getInstance();   //建立百分比格式化用		  
			formatter.setMaximumFractionDigits(2);
			// The denominator is the whole list size, including null entries and other results.
			// Example: 7 right out of 9 gives 77.777…, shown as "77.78 %". The default-locale
			// NumberFormat decides the decimal separator.
			String rate = formatter.format(((float)rightCount/(float)questions.size())*100);
			this.rateText.setText(rate+" %");
		}
		//显示相关数据
		showResultList();
		// Runs on every refreshUi call, after the list is shown.
		autoSynQuestion();
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.exam_test_result_activity);
	}

	@Override
	protected void bindListeners() {
		this.headLeftIcon.setOnClickListener(this);
		this.headRightIcon.setOnClickListener(this);
		this.analysisButton.setOnClickListener(this);
		this.redoButton.setOnClickListener(this);
	}

	@Override
	public void onBackPressed(){
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		case R.id.questionAnalysisButton:
			//查看解析
			openAnalysis();			
			break;
		case R.id.questionRedoButton:
			// This screen finishes first, then openRedo launches a new TestActivity from it.
			onBackPressed();
			openRedo();			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		clearData();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		//系统内存重启恢复数据
		out.putInt("useTime", useTime);
		out.putSerializable("chapterSection", chapterRecord);
		out.putSerializable("questions", questions);
	}
	
	/**@desn 查看单道题*/
	public void openQuestionAt(int index) {
		// Sends a one-element list together with the original position under "index".
		if(index<this.questions.size()){
			UserHistory question = this.questions.get(index);
			if (question != null) {
				Intent intent = new Intent(activity, TestActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("chapterSection", chapterRecord);
				//只传入单道题
				ArrayList<UserHistory> items = new ArrayList<UserHistory>();
				items.add(question);
				bundle.putSerializable("questions", items);
				bundle.putInt("index", index);//传入题目编号
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}		
	}

	/**
	 * Called after super.onDestroy, so a later saveAnswerRecords or showResultList would find no
	 * questions and return at once.
	 */
	public void clearData(){
		this.chapterRecord = null;
		this.questions = null;
	}
}
