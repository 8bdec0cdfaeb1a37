/*
 * An English dictionary screen. Confirming or pressing search/Enter sets currentWord and calls
 * lookupWord, which reads a cached JSON reply from "<word>.txt" in the dictionary directory, or
 * otherwise sends a signed online query. parseResult fills in the translation, phonetics,
 * explanations and web meanings, plays US audio automatically and caches the raw reply. UK audio
 * is cached as "<word>-uk.mp3": a background thread downloads it and posts a message so the
 * main-looper handler plays it. The listeners, the download thread and the handler all share
 * currentWord, localAudioPath, downloadUrl and isDownloading. A single lazily created MediaPlayer
 * is reused for all playback and released in onDestroy.
 */
package com.mibevel.PrimaryClassPhone.tool.cidian.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.StringCallback;
import com.utils.DeviceIdUtils;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;

import app.log.Log;
import translate.SignedTranslator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 英语 词典
 *
 */
public class EnglishCidianActivity extends BaseActivity implements TextView.OnEditorActionListener {
	private EditText wordInput;
	private Button confirmButton;
	private ImageView headLeftIcon;
	private TextView headTitleText;
	private ImageView headRightIcon;
	private ScrollView resultScroll;
	private TextView translationText;
	private TextView ukPhoneticText;
	private Button ukSoundButton;
	private TextView usPhoneticText;
	private Button usSoundButton;
	private TextView explainsText;
	private TextView webText;
	/**
	 * The trimmed input text, which is also part of every cache file name.
	 */
	private String currentWord;//当前查询单词
	/**
	 * Set just before downloadAudio runs and read by the download thread.
	 */
	private String downloadUrl;//当前下载音频的URL
	/**
	 * Written by the sound listeners, copied by the download thread when it starts, and read again
	 * by the handler when its message arrives.
	 */
	private String localAudioPath;//单词朗读音路径
    private MediaPlayer mediaPlayer;
	/**
	 * Both speech URLs are reset to "" on each successful parse, and playAudio ignores empty URLs,
	 * so a word without audio plays nothing.
	 */
	private String usSpeechUrl;
	private String ukSpeechUrl;
	/**
	 * Set and cleared by the download thread on every exit path; the UK listener will not start a
	 * second download while it is true.
	 */
	private boolean isDownloading;
	//英式发音
	private static final int MSG_PLAY_UK_AUDIO = 401;

	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Playback starts only after the asynchronous prepare in playAudio finishes, so the UI
			// thread never blocks on loading.
			mp.start();
		}
	};
	
	/**@desn 英式发音 播放*/
	private View.OnClickListener ukSoundListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Example: for "apple" the path is "<dictionaryDir>/apple-uk.mp3". A cached file plays
			// at once; otherwise a download starts from ukSpeechUrl if none is running and the
			// network is up.
			if(StringUtils.isNotEmpty(currentWord)){
				localAudioPath = StorageUtils.getDictionaryDir() + File.separator + currentWord + "-uk.mp3";
				File file = new File(localAudioPath);
				if(file.exists()){
					playAudio(localAudioPath);
				} else {
					//本地没有时下载音频
					if(!isDownloading && NetworkUtils.isNetworkAvailable(activity)){
						downloadUrl = ukSpeechUrl;
						downloadAudio();
					}
				}		
			}
		}
	};
	
	/**@desn 美式发音 播放*/
	private View.OnClickListener usSoundListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The US audio streams straight from usSpeechUrl whenever "<word>.mp3" is absent.
			// parseResult also calls this listener with a null view, which works because the view
			// is never used.
			if(StringUtils.isNotEmpty(currentWord)){
				localAudioPath = StorageUtils.getDictionaryDir() + File.separator + currentWord + ".mp3";
				File file = new File(localAudioPath);
				if(!file.exists()){//暂不下载美式音频
					playAudio(usSpeechUrl);
					if(!isDownloading){
						NetworkUtils.isNetworkAvailable(activity);
					}
				}		
			}
		}
	};

	/**@desn 下载音频*/
	private void downloadAudio() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The path is copied once so the write target stays fixed even if another click
				// changes localAudioPath during the download.
				String path = localAudioPath;
				try {
					isDownloading = true;
					URL url_mp3 = new URL(StringUtils.encodeUrl(downloadUrl));
					URLConnection uc = url_mp3.openConnection();
					// Asks the server for the plain, unencoded bytes, so the stream can be written
					// to the mp3 file unchanged.
					uc.setRequestProperty("Accept-Encoding", "identity");
					InputStream is = uc.getInputStream();
					if (is == null) {
						isDownloading = false;
						return;
					}
					byte[] buf = new byte[1024];
					int len = 0;
					FileOutputStream fos = new FileOutputStream(path);
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
					fos.close();
					is.close();
					isDownloading = false;
					//发送消息 开始播放
					messageHandler.sendEmptyMessage(MSG_PLAY_UK_AUDIO);
				} catch (Exception e) {
					e.printStackTrace();
					// The partial file is deleted so the exists() check in the UK listener does
					// not treat a broken download as cached.
					new File(path).delete();
					isDownloading = false;
				}
			}
		}).start();
	}

	/**@desn 查询单词*/
	private void lookupWord(){
		// Skipped while the activity is finishing, for example when a callback arrives after the
		// user has left.
		if (activity.isFinishing()){
			return;
		}
		if(StringUtils.isEmpty(currentWord)){
			GlobalToast.showMessage(activity, "请输入单词");
			showKeyboard();
			return;
		}
		//优先查询本地文件，本地没有保存则查询有道接口
		String filename = StorageUtils.getDictionaryDir() + File.separator + currentWord + ".txt";
		File file = new File(filename);
		if(file.exists()){
			try {
				String content = FileUtils.readFile(filename);
				if(StringUtils.isNotEmpty(content)){
					parseResult(content);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			queryOnline();
		}
	}

	/**@desn 查询单词 有道接口*/
	private void queryOnline(){
		String openUrl = getResources().getString(R.string.YOUDAO_OPENAPI_URL);
		String deviceId = DeviceIdUtils.getDeviceId(activity);
		// Builds the signed request from the configured API URL, the device id and the word;
		// translate() returns the URL that is fetched with GET.
		SignedTranslator translator = new SignedTranslator(openUrl,deviceId,currentWord);
		HttpHelper.get(translator.translate(),tag, new StringCallback() {
            @Override
			public void onSuccess(String result, Call call) {
            	if(call.isCanceled()){
					return;//请求取消
				}			
				Log.info(tag, "有道单词："+result);
				parseResult(result);
			}
			
			@Override
            public void onFailure(Call call, Exception e) {
				// Cancelled requests are ignored. Other failures clear the loading indicator and
				// tell the user nothing was found.
				if(!call.isCanceled()){
					hideLoading();
					GlobalToast.showMessage(activity, "没有找到！");
				}
			}
		});
	}

	/**@desn 隐藏虚拟键盘*/
	private void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(inputMethodManager != null){
			inputMethodManager.hideSoftInputFromWindow(this.wordInput.getWindowToken(), 0);
		}
	}

	/**@desn 解析数据*/
	private void parseResult(String content) {
		try {
			JSONObject json = new JSONObject(content);
			// Results appear only when errorCode is 0. Any other code, or any JSONException,
			// leaves the screen as it was and writes no cache file.
			int code = json.getInt("errorCode");
			if(code == 0) {
				this.resultScroll.setVisibility(View.VISIBLE);
				//翻译结果
				JSONArray array = json.getJSONArray("translation");
				StringBuilder builder = new StringBuilder();
				for(int i=0;i<array.length();i++){
					// Translation entries are joined with no separator: ["苹果", "苹果树"] becomes
					// "苹果苹果树".
					builder.append(array.get(i).toString());
				}
				this.translationText.setText(builder.toString());
				//有关该单词的英文词典资料(可能没有)
				this.usSpeechUrl= "";
				this.ukSpeechUrl= "";
				if(json.has("basic")){
					JSONObject basicObject = json.getJSONObject("basic");
					if(basicObject.has("us-speech")){
						//美式发音URL
						this.usSpeechUrl = basicObject.getString("us-speech");
					}
					if(basicObject.has("uk-speech")){
						//英式发音URL
						this.ukSpeechUrl = basicObject.getString("uk-speech");
					}
					if(basicObject.has("uk-phonetic")){
						//英式发音
						this.ukPhoneticText.setVisibility(View.VISIBLE);
						this.ukSoundButton.setVisibility(View.VISIBLE);
						this.ukPhoneticText.setText("英 ["+basicObject.getString("uk-phonetic")+"]");
					} else {
						this.ukPhoneticText.setVisibility(View.GONE);
						this.ukSoundButton.setVisibility(View.GONE);
					}
					if(basicObject.has("us-phonetic")){
						//美式发音
						this.usPhoneticText.setVisibility(View.VISIBLE);
						this.usSoundButton.setVisibility(View.VISIBLE);
						this.usPhoneticText.setText("美 ["+basicObject.getString("us-phonetic")+"]");
					} else {
						this.usPhoneticText.setVisibility(View.GONE);
						this.usSoundButton.setVisibility(View.GONE);
					}
					//基本词典，词典效果
					StringBuilder explainsBuilder = new StringBuilder();
					if(basicObject.has("explains")) {
						JSONArray explainsArray = basicObject.getJSONArray("explains");
						for(int i=0;i<explainsArray.length();i++){
							explainsBuilder.append(explainsArray.get(i));
							// Each explanation ends with <br>, which Html.fromHtml turns into line
							// breaks. The version check picks the compact-mode overload on N and
							// later.
							explainsBuilder.append("<br>");
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							this.explainsText.setText(Html.fromHtml(explainsBuilder.toString(), Html.FROM_HTML_MODE_COMPACT));
						} else {
							this.explainsText.setText(Html.fromHtml(explainsBuilder.toString()));
						}
					} else {
						this.explainsText.setText("");
					}
				} else {
					this.ukPhoneticText.setVisibility(View.GONE);
					this.ukSoundButton.setVisibility(View.GONE);
					this.usPhoneticText.setVisibility(View.GONE);
					this.usSoundButton.setVisibility(View.GONE);
					this.explainsText.setText("");
				}
				//网络释义
				StringBuilder webBuilder = new StringBuilder();
				if(json.has("web")){
					JSONArray webArray = json.getJSONArray("web");
					for(int i=0; i< webArray.length(); i++){
						//得到json中的每一个对象作为的每一行数据
						JSONObject oj = (JSONObject) webArray.get(i);
						webBuilder.append(oj.getString("key"));
						JSONArray valuesArray = oj.getJSONArray("value");
						for (int j = 0; j < valuesArray.length(); j++) {
							if(j == 0){
								webBuilder.append(" ");
								webBuilder.append(valuesArray.get(j));
							} else {
								webBuilder.append(" ; ");
								webBuilder.append(valuesArray.get(j));
							}
							if (j == valuesArray.length()-1){
								webBuilder.append(" <br>");
							}
						}
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						this.webText.setText(Html.fromHtml(webBuilder.toString(),Html.FROM_HTML_MODE_COMPACT));
					} else {
						this.webText.setText(Html.fromHtml(webBuilder.toString()));
					}
				} else {
					this.webText.setText("");
				}

				//自动播放美式发音
				usSoundListener.onClick(null);	
				String filename = StorageUtils.getDictionaryDir() + File.separator + currentWord+".txt";
				File file = new File(filename);
				// Only successful replies are cached, and an existing file is never overwritten.
				// Later lookups of the word therefore skip the network entirely.
				if(!file.exists()){//保存释义文件TXT
					if(FileUtils.writeFile(filename, content)) {
						Log.info(tag, "单词数据写入成功");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**@desn 播放音频*/
	private void playAudio(String url) {
		if(StringUtils.isEmpty(url)) return;
		// Created once and reset before each new source, so it can be reused whatever state the
		// previous playback left it in.
		if (mediaPlayer == null){
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(preparedListener);
            android.media.AudioAttributes.Builder attrBuilder = new android.media.AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setAudioAttributes(attrBuilder.build());
		}
		mediaPlayer.reset();
		try {
			// encodeUrl is applied to both local file paths and remote URLs before they are passed
			// to setDataSource.
			mediaPlayer.setDataSource(StringUtils.encodeUrl(url));
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tied to the main looper, so audio the download thread asks for is started from the UI
	 * thread.
	 */
	private Handler messageHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {      
				case MSG_PLAY_UK_AUDIO:
					playAudio(localAudioPath);
					break;
				default:  
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**@desn 显示虚拟键盘*/
	private void showKeyboard(){
    	InputMethodManager imm = (InputMethodManager) wordInput.getContext().getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(wordInput, InputMethodManager.SHOW_FORCED);	
	}

	@Override
	protected void initView() {
		this.headLeftIcon = (ImageView) findViewById(R.id.head_left);	
		this.headTitleText = (TextView) findViewById(R.id.head_title);
		this.headRightIcon = (ImageView) findViewById(R.id.head_right);
		this.wordInput = (EditText) findViewById(R.id.contentEdit);
		this.confirmButton = (Button) findViewById(R.id.confirmButton);
		this.resultScroll = (ScrollView) findViewById(R.id.contentContainer);
		this.translationText = (TextView) findViewById(R.id.translationTextView);		
		this.ukPhoneticText = (TextView) findViewById(R.id.UKTextView);
		this.ukSoundButton = (Button) findViewById(R.id.UKSoundButton);
		this.usPhoneticText = (TextView) findViewById(R.id.USATextView);
		this.usSoundButton = (Button) findViewById(R.id.USASoundButton);
		this.explainsText = (TextView) findViewById(R.id.explainsTextView);	
		this.webText = (TextView) findViewById(R.id.webValueTextView);	
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void refreshUi() {
		this.headRightIcon.setVisibility(View.GONE);	
		this.headTitleText.setText("英语词典");
		this.resultScroll.setVisibility(View.GONE);
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.tool_english_cidian_activity);
	}

	@Override
	protected void bindListeners() {
		this.headLeftIcon.setOnClickListener(this);
		this.headRightIcon.setOnClickListener(this);
		this.confirmButton.setOnClickListener(this);
		this.wordInput.setOnEditorActionListener(this);
		this.ukSoundButton.setOnClickListener(ukSoundListener);
		this.usSoundButton.setOnClickListener(usSoundListener);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		case R.id.confirmButton:
			//手机判断家长中心是否登录
			if(MyApplication.isInitialized){
				hideKeyboard();
				currentWord = this.wordInput.getText().toString().trim();
				lookupWord();
			} else {
				GlobalToast.showMessage(activity, "请在家长中心登录");
			}
			break;
		default:
			break;
		}
		super.onClick(v);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pauses, resets and releases the player, then drops the reference so nothing can reuse a
		// released player.
		if(this.mediaPlayer != null){
			if(this.mediaPlayer.isPlaying()){
				this.mediaPlayer.pause();
			}
			this.mediaPlayer.reset();
			this.mediaPlayer.release();
		}
		this.mediaPlayer = null;
		currentWord = null;
    }

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		 //判断是否是搜索键或回车键
	    if (actionId == EditorInfo.IME_ACTION_SEARCH   
	            || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())) { 
	    	hideKeyboard();
	    	currentWord = this.wordInput.getText().toString().trim();
	    	//查询单词
	    	lookupWord();
	        return true;  
	    }  
	    return false;  
	}
}
