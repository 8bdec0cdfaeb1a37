/*
 * Looks up a Chinese single character, two-character word or four-character idiom on remote
 * dictionary services and shows the result in one page. A search can start from the search button,
 * the keyboard's search or Enter key, a tapped synonym or antonym link, a word passed in the
 * launching extras, or a finished speech recognition result. Each path sets the keyword field
 * before calling search, which picks a query by the keyword's length. Character lookups chain the
 * dictionary request to a signed request for an animation address, then download that GIF on a
 * background task that reports back through a weak reference. Every result handler calls
 * resetViews first, so views and dynamic children from the previous lookup are cleared before new
 * ones are added.
 */
package com.mibevel.PrimaryClassPhone.tool.cidian.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.base.BaseActivity;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.tool.video.VideoInfo;
import com.mibevel.PrimaryClassPhone.tool.video.player.VideoPlayer;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.AppUtils;
import com.utils.DeviceUtils;
import com.utils.DialogUtils;
import com.utils.NetworkUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;
import dictionary.AppkeyWordQuery;
import dictionary.KeyWordQuery;
import dictionary.KeyedErrorCodeWordQuery;
import dictionary.SignedInfoQuery;
import app.log.Log;
import okhttp3.Call;
import speech.ResultParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 汉典界面
 */
public class ChineseCidianActivity extends BaseActivity implements TextView.OnEditorActionListener,
        MediaPlayer.OnPreparedListener {
    private ImageView headLeft;
    private TextView headTitle;
    private ImageView headRight;
    private EditText inputField;
    private ImageButton searchButton;
    private TextView exampleText;
    private TextView strokeOrderText;
    private TextView radicalText;
    private TextView strokeCountText;
    private TextView structureText;
    private TextView synonymsLabel;
    private TextView antonymsLabel;
    private TextView contentText;
    private TextView sourceText;
    private TextView pinyinText;
    private ImageView pronounceButton;
    private ViewGroup resultContainer;
    private ViewGroup pinyinContainer;
    private ViewGroup synonymsContainer;
    private ViewGroup antonymsContainer;
    private ViewGroup synonymsOverflowContainer;
    private ViewGroup antonymsOverflowContainer;
    private ViewGroup gifContainer;
    private SpeechUtility speechUtility; // 语音服务对象
    private SpeechRecognizer speechRecognizer; // 语音听写对象
    private SpeechSynthesizer speechSynthesizer; // 语音合成对象
    /**
     * Keyed by the segment number of each dictation result, in insertion order, so the recognized
     * text can be rebuilt in the order it arrived.
     */
    private HashMap<String, String> recognizedSegments; // 存放听写结果
    private GifImageView gifImage;
    private ImageView gifLeftImage;
    /**
     * Held so onPause and onDestroy can cancel a pending download; a new task replaces it for each
     * character result.
     */
    private GifDownloadTask gifTask;
    /**
     * At most one of these two holds the image currently shown: gifDrawable when the bytes decode
     * as an animation, bitmap otherwise. releaseGif recycles whichever is set and nulls both.
     */
    private GifDrawable gifDrawable;
    private Bitmap bitmap;
    /**
     * Word from the launching extras or from saved state. Only this value is saved in
     * onSaveInstanceState, so a recreated page searches it again, not the last typed keyword.
     */
    private String bookWord;
    /**
     * Current search term. search, the pronunciation paths and the idiom video all read this field
     * rather than the input box, so every entry point writes it before calling search.
     */
    private String keyword;
    /**
     * Character entry kept between queryCharacter and the GIF request's callback, which renders it
     * through showCharacterResult. It is overwritten by the next character lookup, not cleared.
     */
    private JSONObject resultJson;
    /**
     * Raw reading of the latest result. For a character it is also split on commas into
     * pinyinSyllables, whose indices match the tags on the sound buttons.
     */
    private String pinyin;
    private String[] pinyinSyllables;
    /**
     * Updated from the permission result for request code 0.
     */
    private boolean permissionGranted = true;
    /**
     * Zero, used both as the first array index and as zero margins.
     */
    private final static int DEFAULT_INDEX = 0;

    /**
     * Downloads the GIF bytes off the main thread. Being static with only a weak reference to the
     * activity, a pending download does not keep a closed activity from being collected.
     */
    private static class GifDownloadTask extends AsyncTask<String, Integer, byte[]> {
        private WeakReference<ChineseCidianActivity> activityRef;

        @Override
        protected byte[] doInBackground(String... params) {
            // Returns null when the status is not 200 or when any IOException occurs, and
            // onPostExecute ignores a null result.
            HttpURLConnection conn = null;
            byte[] data = null;
            try {
                // The only parameter is the image address taken from the signed response.
                URL getUrl = new URL(params[DEFAULT_INDEX]);
                conn = (HttpURLConnection) getUrl.openConnection();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                InputStream inStream = conn.getInputStream();
                if (conn.getResponseCode() == 200) {
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream; a
                    // 2500-byte body needs at least three reads.
                    while ((len = inStream.read(buffer)) > 0) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    data = byteArrayOutputStream.toByteArray();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Disconnecting in finally releases the connection on success and on failure
                // alike.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(byte[] result) {
            // Empty or failed downloads, a collected activity and a cancelled task all skip
            // showGif. This runs on the main thread, so showGif may safely change views.
            if (result != null && result.length > DEFAULT_INDEX) {
                if (activityRef.get() != null && !isCancelled()) {
                    ChineseCidianActivity activity = activityRef.get();
                    activity.showGif(result);
                }
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * Private constructor. loadCharacterGif creates a fresh task for every lookup because an
         * AsyncTask can be executed only once.
         */
        private GifDownloadTask(ChineseCidianActivity context) {
            activityRef = new WeakReference<ChineseCidianActivity>(context);
        }
    }

    @Override
    protected void initView() {
        headLeft = findViewById(R.id.head_left);
        headTitle = findViewById(R.id.head_title);
        headRight = findViewById(R.id.head_right);
        inputField = findViewById(R.id.contentEdit);
        searchButton = findViewById(R.id.confirmButton);
        exampleText = findViewById(R.id.exampleText);
        strokeOrderText = findViewById(R.id.bishunText);
        radicalText = findViewById(R.id.bushouText);
        strokeCountText = findViewById(R.id.bihuaText);
        structureText = findViewById(R.id.jiegouText);
        synonymsLabel = findViewById(R.id.jingyiText);
        antonymsLabel = findViewById(R.id.fanText);
        contentText = findViewById(R.id.contentText);
        sourceText = findViewById(R.id.comefromText);
        resultContainer = findViewById(R.id.contentView);
        synonymsContainer = findViewById(R.id.jingyiLinearLayout);
        antonymsContainer = findViewById(R.id.fanLinearLayout);
        synonymsOverflowContainer = findViewById(R.id.jingyiLinearLayout1);
        antonymsOverflowContainer = findViewById(R.id.fanLinearLayout1);
        pinyinContainer = findViewById(R.id.pinyinView);
        gifContainer = findViewById(R.id.gifView);
    }

    @Override
    protected void initArguments(Bundle savedInstanceState) {
        // Saved state takes precedence over the intent extras, so a recreated page keeps the word
        // it was opened with.
        if (savedInstanceState != null) {
            bookWord = savedInstanceState.getString("book_word");
        } else {
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                bookWord = bundle.getString("book_word");
            }
        }
    }

    @Override
    protected void initData() {
        recognizedSegments = new LinkedHashMap<String, String>();
    }

    @Override
    protected void setupView() {
        // 设置相关界面数据显示
        headRight.setVisibility(View.INVISIBLE);
        // The voice button gets its icon but remains invisible.
        headRight.setImageResource(R.drawable.title_btn_voice);
        headTitle.setText("汉语词典");
        // 传入了要查询的字词时直接查询
        if (StringUtils.isNotEmpty(bookWord)) {
            // search reads only the keyword field, so it is set first. The input box is filled to
            // match what is shown.
            keyword = bookWord;
            inputField.setText(keyword);
            search();
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.tool_chinese_cidian_activity);
    }

    @Override
    protected void initListener() {
        // Clicks on the back, voice and search buttons are all handled in this activity's onClick.
        headLeft.setOnClickListener(this);
        headRight.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        // 设置软键盘回车监听
        inputField.setOnEditorActionListener(this);
    }

    /**
     * 添加词语的近义词
     *
     * @param word 词语
     */
    private void addSynonymItem(final String word) {
        // Builds an underlined, bold, blue link. Its tag carries the word so the shared click
        // handler can read it back. The 30 px right margin spaces the links in the row.
        TextView textView = new TextView(this);
        textView.setText(word);
        textView.setClickable(true);
        textView.setTag(word);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.text_main_color_blue));
        textView.setTextSize(15);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(DEFAULT_INDEX, DEFAULT_INDEX, 30, DEFAULT_INDEX);
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView.getPaint().setAntiAlias(true);// 抗锯齿
        textView.getPaint().setFakeBoldText(true);
        synonymsContainer.addView(textView, layoutParams);
        // Tapping makes the tagged word the new keyword, mirrors it into the input box and
        // searches again, which rebuilds these rows from the new result.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyword = String.valueOf(v.getTag());
                inputField.setText(keyword);
                search();
            }
        });
    }

    /**
     * 添加词语的近义词(加到超过于规定数量的按钮里去)
     *
     * @param word 词语
     */
    private void addSynonymOverflowItem(final String word) {
        // Same link as addSynonymItem, but it goes into the synonym overflow row, which holds the
        // entries past the main row's limit.
        TextView textView = new TextView(this);
        textView.setText(word);
        textView.setClickable(true);
        textView.setTag(word);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.text_main_color_blue));
        textView.setTextSize(15);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(DEFAULT_INDEX, DEFAULT_INDEX, 30, DEFAULT_INDEX);
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView.getPaint().setAntiAlias(true);// 抗锯齿
        textView.getPaint().setFakeBoldText(true);
        synonymsOverflowContainer.addView(textView, layoutParams);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyword = String.valueOf(v.getTag());
                inputField.setText(keyword);
                search();
            }
        });
    }

    /**
     * 添加词语的反义词
     *
     * @param word 词语
     */
    private void addAntonymItem(final String word) {
        // Same link as addSynonymItem, placed in the antonym main row.
        TextView textView = new TextView(this);
        textView.setText(word);
        textView.setClickable(true);
        textView.setTag(word);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.text_main_color_blue));
        textView.setTextSize(15);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(DEFAULT_INDEX, DEFAULT_INDEX, 30, DEFAULT_INDEX);
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView.getPaint().setAntiAlias(true);// 抗锯齿
        textView.getPaint().setFakeBoldText(true);
        antonymsContainer.addView(textView, layoutParams);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyword = String.valueOf(v.getTag());
                inputField.setText(keyword);
                search();
            }
        });
    }

    /**
     * 添加词语的反义词(加到超过于规定数量的按钮里去)
     *
     * @param word 词语
     */
    private void addAntonymOverflowItem(final String word) {
        // Same link again, placed in the antonym overflow row for entries past the main row's
        // limit.
        TextView textView = new TextView(this);
        textView.setText(word);
        textView.setClickable(true);
        textView.setTag(word);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.text_main_color_blue));
        textView.setTextSize(15);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(DEFAULT_INDEX, DEFAULT_INDEX, 30, DEFAULT_INDEX);
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView.getPaint().setAntiAlias(true);// 抗锯齿
        textView.getPaint().setFakeBoldText(true);
        antonymsOverflowContainer.addView(textView, layoutParams);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyword = String.valueOf(v.getTag());
                inputField.setText(keyword);
                search();
            }
        });
    }


    /**
     * @Description: 根据条件查询网络对应的服务
     */
    private void search() {
        // No request is started for an activity that is already finishing.
        if (activity.isFinishing()) {
            return;
        }
        // 输入框为空不允许查找
        if (StringUtils.isEmpty(keyword)) {
            GlobalToast.showMessage(activity, "请输入单字、词语、成语");
            // After the empty-input toast, the keyboard is raised so the user can type.
            showSoftInput();
            return;
        }
        // 判断是否有网络
        if (NetworkUtils.isNetworkAvailable(activity)) {
            //单字
            if (keyword.length() == 1) {
                // The length picks the service: 1 for a character, 2 for a word, 4 for an idiom. A
                // keyword of length 3 or 5 and more, or an offline device, falls through with no
                // request and no message.
                queryCharacter();
            }
            //词语
            else if (keyword.length() == 2) {
                queryWord();
            }
            //成语
            else if (keyword.length() == 4) {
                queryIdiom();
            }
        }
    }

    /**
     * 获取带验证的数据接口
     */
    private void loadCharacterGif() {
        // Each request passes a fresh random long to getRequestParams. The query then builds the
        // request address from the production domain, those params and the keyword.
        long requestNum = (new Random()).nextLong();
        String requestNumStr = String.valueOf(requestNum);
        RequestParams params = MyApplication.getRequestParams(requestNumStr);
        String url = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
        final SignedInfoQuery query = new SignedInfoQuery(url, params, keyword);
        String requestUrl = query.fetch();
        // Requests carry the activity's tag. Callbacks for canceled calls return early without
        // touching any views.
        HttpHelper.get(requestUrl, tag, new ResponseCallback.StringCallback() {
            @Override
            public void onSuccess(String responseEntity, Call call) {
                if (call.isCanceled()) {
                    return;
                }
                JSONObject data = query.parseData(responseEntity);
                if (data != null) {
                    String gifImage = data.optString("image");
                    // With data, the stored character entry is rendered and the GIF fetched only
                    // if the keyword is still one character. If the keyword has since changed to a
                    // longer term, this response shows nothing.
                    if (StringUtils.isNotEmpty(keyword) && keyword.length() == 1) { // 一个汉字
                        showCharacterResult();
                        // A new task is needed for every download.
                        gifTask = new GifDownloadTask(ChineseCidianActivity.this);
                        Log.info(tag, "gif地址：" + gifImage);
                        gifTask.execute(gifImage);
                    }
                } else {
                    // Without usable data the character entry is still shown, just without an
                    // animation.
                    showCharacterResult();
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                if (call.isCanceled()) {
                    return;
                }
                dismissLoading();
                // Failure also renders the entry kept in resultJson, so the explanation appears
                // even without the GIF.
                showCharacterResult();
            }
        });
    }

    /**
     * 成语
     */
    private void queryIdiom() {
        // The idiom path does not show the loading dialog, but its callbacks still call
        // dismissLoading.
        String url = getResources().getString(R.string.CHENGYU_URL);
        final KeyWordQuery query = new KeyWordQuery(url, keyword);
        String requestUrl = query.fetch();
        HttpHelper.get(requestUrl, tag, new ResponseCallback.StringCallback() {
            @Override
            public void onSuccess(String responseEntity, Call call) {
                if (call.isCanceled()) {
                    return;
                }
                // A null from parseData ends in the not-found toast.
                JSONObject data = query.parseData(responseEntity);
                dismissLoading();
                if (data != null) {
                    // Clears the previous result first. This also nulls pinyinText, so the check
                    // below always passes here and the reading row is rebuilt for every idiom.
                    resetViews();
                    pinyin = data.optString("pinyin");
                    String chengyujs = data.optString("chengyujs");
                    String example = data.optString("example"); // 例句
                    String source = data.optString("from"); // 出处
                    if (StringUtils.isNotEmpty(pinyin)) {
                        pinyinContainer.setVisibility(View.VISIBLE);
                        if (pinyinText == null) {
                            pinyinText = new TextView(activity);
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            pinyinText.setTextSize(15);
                            ColorStateList csl = ContextCompat.getColorStateList(activity, R.color.black);
                            if (csl != null) {
                                pinyinText.setTextColor(csl);
                            }
                            pinyinText.setText("读音：" + pinyin);
                            pinyinText.getPaint().setFakeBoldText(true);
                            pinyinContainer.addView(pinyinText, layoutParams2);
                            pinyinText.setVisibility(View.VISIBLE);
                            // For idioms, the button beside the reading opens the idiom video
                            // rather than playing audio.
                            pronounceButton = new ImageView(activity);
                            pronounceButton.setImageResource(R.drawable.btn_video);
                            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams3.leftMargin = 20;
                            layoutParams3.gravity = Gravity.CENTER_VERTICAL;
                            pronounceButton.setOnClickListener(idiomVideoClickListener);
                            pinyinContainer.addView(pronounceButton, layoutParams3);
                            pronounceButton.setVisibility(View.VISIBLE);
                        }
                    }
                    if (StringUtils.isNotEmpty(chengyujs)) {
                        contentText.setVisibility(View.VISIBLE);
                        // Html.fromHtml with a mode flag exists from API 24. Older versions use
                        // the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            contentText.setText(Html.fromHtml(chengyujs, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            contentText.setText(Html.fromHtml(chengyujs));
                        }
                    }
                    if (StringUtils.isNotEmpty(example)) {
                        exampleText.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The example is shown after a bold label and a line break.
                            exampleText.setText(Html.fromHtml("<b>例句：</b><br>" + example, Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            exampleText.setText(Html.fromHtml("<b>例句：</b><br>" + example));
                        }
                    }
                    if (StringUtils.isNotEmpty(source)) {
                        sourceText.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            sourceText.setText(Html.fromHtml("出处：" + source, Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            sourceText.setText(Html.fromHtml("出处：" + source));
                        }
                    }
                    try {
                        // Up to 4 synonyms go in the main row and up to 4 more in the overflow
                        // row. With 10 entries, indices 0 to 3 go to the main row, 4 to 7 go to
                        // the overflow row, and 8 and 9 are dropped.
                        JSONArray jingyi = data.optJSONArray("tongyi");
                        if (jingyi != null) {
                            synonymsLabel.setVisibility(View.VISIBLE);
                            synonymsContainer.setVisibility(View.VISIBLE);
                            synonymsContainer.removeAllViews();
                            int count = jingyi.length();
                            if (count > 4) {
                                // The overflow row is made visible only when there are more than 4
                                // entries. resetViews empties it but does not hide it.
                                synonymsOverflowContainer.setVisibility(View.VISIBLE);
                                synonymsOverflowContainer.removeAllViews();
                            }
                            for (int i = DEFAULT_INDEX; i < count; i++) {
                                if (i < 4) {
                                    // get throws JSONException only for an index out of range, and
                                    // i stays below count. Entries are cast to String.
                                    addSynonymItem((String) jingyi.get(i));
                                }
                                //最多8个
                                else if (i < 8) {
                                    addSynonymOverflowItem((String) jingyi.get(i));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Antonyms use the same 4 plus 4 split, read from their own key.
                        JSONArray fanyi = data.optJSONArray("fanyi");
                        if (fanyi != null) {
                            antonymsLabel.setVisibility(View.VISIBLE);
                            antonymsContainer.setVisibility(View.VISIBLE);
                            antonymsContainer.removeAllViews();
                            int count = fanyi.length();
                            if (count > 4) {
                                antonymsOverflowContainer.setVisibility(View.VISIBLE);
                                antonymsOverflowContainer.removeAllViews();
                            }
                            for (int i = DEFAULT_INDEX; i < count; i++) {
                                if (i < 4) {
                                    addAntonymItem((String) fanyi.get(i));
                                }
                                //最多8个
                                else if (i < 8) {
                                    addAntonymOverflowItem((String) fanyi.get(i));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The response parsed to nothing usable.
                    GlobalToast.showMessage(activity, "没有找到！");
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                if (call.isCanceled()) {
                    return;
                }
                dismissLoading();
                GlobalToast.showMessage(activity, "没有找到！");
            }
        });
    }

    /**
     * 词语
     */
    private void queryWord() {
        // Two-character words use a different service and field names, and they allow more links
        // than idioms.
        String url = getResources().getString(R.string.CIDIAN_URL);
        final AppkeyWordQuery query = new AppkeyWordQuery(url, keyword);
        String requestUrl = query.fetch();
        HttpHelper.get(requestUrl, tag, new ResponseCallback.StringCallback() {
            @Override
            public void onSuccess(String responseEntity, Call call) {
                if (call.isCanceled()) {
                    return;
                }
                JSONObject data = query.parseData(responseEntity);
                dismissLoading();
                if (data != null) {
                    resetViews();
                    pinyin = data.optString("pinyin");
                    String content = data.optString("content");
                    String example = data.optString("example"); // 例句
                    if (StringUtils.isNotEmpty(pinyin)) {
                        pinyinContainer.setVisibility(View.VISIBLE);
                        // resetViews has just cleared the row, so a fresh reading label and button
                        // are built each time.
                        pinyinText = new TextView(activity);
                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        pinyinText.setText("读音：" + pinyin);
                        pinyinText.setTextSize(15);
                        ColorStateList csl = ContextCompat.getColorStateList(activity, R.color.black);
                        if (csl != null) {
                            pinyinText.setTextColor(csl);
                        }
                        pinyinText.getPaint().setFakeBoldText(true);
                        pinyinContainer.addView(pinyinText, layoutParams2);
                        // For words, the button speaks the whole keyword through speech synthesis.
                        pronounceButton = new ImageView(activity);
                        pronounceButton.setImageResource(R.drawable.btn_sound);
                        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams3.leftMargin = 20;
                        layoutParams3.gravity = Gravity.CENTER_VERTICAL;
                        pronounceButton.setOnClickListener(pronounceClickListener);
                        pinyinContainer.addView(pronounceButton, layoutParams3);
                        pinyinText.setVisibility(View.VISIBLE);
                        pronounceButton.setVisibility(View.VISIBLE);
                    }
                    if (StringUtils.isNotEmpty(content)) {
                        contentText.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            contentText.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            contentText.setText(Html.fromHtml(content));
                        }
                    }
                    if (StringUtils.isNotEmpty(example)) {
                        exampleText.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            exampleText.setText(Html.fromHtml("<b>例句：</b><br>" + example, Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            exampleText.setText(Html.fromHtml("<b>例句：</b><br>" + example));
                        }
                    }
                    try {
                        // Up to 7 synonyms fill the main row and up to 6 more fill the overflow
                        // row, 13 in all. With 9 entries, indices 0 to 6 go to the main row and 7
                        // and 8 go to the overflow row.
                        JSONArray jingyi = data.optJSONArray("jin");
                        if (jingyi != null) {
                            synonymsLabel.setVisibility(View.VISIBLE);
                            synonymsContainer.setVisibility(View.VISIBLE);
                            synonymsContainer.removeAllViews();
                            int count = jingyi.length();
                            // The overflow row is shown only when there are more than 7 entries.
                            if (count > 7) {
                                synonymsOverflowContainer.setVisibility(View.VISIBLE);
                                synonymsOverflowContainer.removeAllViews();
                            }
                            for (int i = DEFAULT_INDEX; i < count; i++) {
                                if (i < 7) {
                                    addSynonymItem((String) jingyi.get(i));
                                }
                                //最多13个
                                else if (i < 13) {
                                    addSynonymOverflowItem((String) jingyi.get(i));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Antonyms use the same 7 plus 6 split.
                        JSONArray fanyi = data.optJSONArray("fan");
                        if (fanyi != null) {
                            antonymsLabel.setVisibility(View.VISIBLE);
                            antonymsContainer.setVisibility(View.VISIBLE);
                            antonymsContainer.removeAllViews();
                            int count = fanyi.length();
                            if (count > 7) {
                                antonymsOverflowContainer.setVisibility(View.VISIBLE);
                                antonymsOverflowContainer.removeAllViews();
                            }
                            for (int i = DEFAULT_INDEX; i < count; i++) {
                                if (i < 7) {
                                    addAntonymItem((String) fanyi.get(i));
                                } else if (i < 13) {
                                    addAntonymOverflowItem((String) fanyi.get(i));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    GlobalToast.showMessage(activity, "没有找到！");
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                if (call.isCanceled()) {
                    return;
                }
                dismissLoading();
                GlobalToast.showMessage(activity, "没有找到！");
            }
        });
    }

    /**
     * 单字
     */
    private void queryCharacter() {
        // Only the character path shows the loading dialog. It is dismissed before the GIF request
        // starts, so that second request runs without it.
        showLoading("正在加载...");
        String url = getResources().getString(R.string.ZIDIAN_URL);
        final KeyedErrorCodeWordQuery query = new KeyedErrorCodeWordQuery(url, keyword);
        String requestUrl = query.fetch();
        HttpHelper.get(requestUrl, tag, new ResponseCallback.StringCallback() {
            @Override
            public void onSuccess(String responseEntity, Call call) {
                if (call.isCanceled()) {
                    return;
                }
                JSONObject data = query.parseData(responseEntity);
                if (data != null) {
                    dismissLoading();
                    // The entry is kept for the GIF request's callback, which renders it. Nothing
                    // is drawn until that request completes or fails.
                    resultJson = data;
                    loadCharacterGif();
                } else {
                    dismissLoading();
                    GlobalToast.showMessage(activity, "没有找到！");
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                if (call.isCanceled()) {
                    return;
                }
                dismissLoading();
                GlobalToast.showMessage(activity, "没有找到！");
            }
        });
    }

    /**
     * 初始化显示默认描述
     */
    private void resetViews() {
        // Hides every result section and removes dynamic children. The GIF views are created
        // lazily, so they may not exist yet, hence the null checks.
        strokeOrderText.setVisibility(View.GONE);
        strokeCountText.setVisibility(View.GONE);
        structureText.setVisibility(View.GONE);
        exampleText.setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);
        radicalText.setVisibility(View.GONE);
        synonymsLabel.setVisibility(View.GONE);
        antonymsLabel.setVisibility(View.GONE);
        sourceText.setVisibility(View.GONE);
        synonymsContainer.setVisibility(View.GONE);
        antonymsContainer.setVisibility(View.GONE);
        if (gifImage != null) {
            gifImage.setVisibility(View.GONE);
        }
        if (gifLeftImage != null) {
            gifLeftImage.setVisibility(View.GONE);
        }
        pinyinContainer.setVisibility(View.GONE);
        pinyinContainer.removeAllViews();
        synonymsContainer.removeAllViews();
        antonymsContainer.removeAllViews();
        synonymsOverflowContainer.removeAllViews();
        antonymsOverflowContainer.removeAllViews();
        // The result container is shown so the sections filled next become visible.
        resultContainer.setVisibility(View.VISIBLE);
        // Their views were just removed, so the references are dropped to match.
        pinyinText = null;
        pronounceButton = null;
    }

    /**
     * 隐藏软键盘
     */
    private void hideSoftInput() {
        // Hides the keyboard for the window that holds the input field. The manager lookup can
        // return null, hence the check.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
    }

    /**
     * 讯飞语音初始化
     */
    private void initSpeechUtility() {
        // Skipped on devices that DeviceUtils reports as speech-disabled or unsupported.
        // speechUtility then stays null, which keeps the voice button's branch in onClick
        // inactive.
        if (DeviceUtils.isSpeechDisabled() || DeviceUtils.isSpeechUnsupported()) {
            return;
        }
        speechUtility = SpeechUtility.createUtility(activity.getApplicationContext(), "appid=YOUR_APP_ID");
    }

    /**
     * 播放开始听写的提示音
     */
    private void playStartSound() {
        try {
            // A new player is created for each call. MediaPlayer.create returns null on failure,
            // and the resulting exception from start is caught.
            MediaPlayer mp = MediaPlayer.create(this, R.raw.ding);
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on the first syllable playback, reused afterwards, and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;

    /***
     * 播放某个词
     * @param pinYin 需要播放的音
     */
    private void playPinyin(String pinYin) {
        // Needs a network connection, a syllable and a keyword. Any one missing ends the call
        // silently.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }
        if (StringUtils.isEmpty(pinYin)) {
            return;
        }
        if (StringUtils.isEmpty(keyword)) {
            return;
        }
        if (mediaPlayer == null) {
            // On first use the player is created, sent to the music stream, and given this
            // activity as the listener that starts playback once it is prepared.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setAudioAttributes(builder.build());
        }
        try {
            // reset returns the reused player to the idle state, the only state in which
            // setDataSource is allowed.
            mediaPlayer.reset();
            String url = getResources().getString(R.string.CIDIAN_WORD_URL);
            // The address is the base, the URL-encoded keyword, a slash, and the encoded syllable
            // followed by .mp3; a syllable "ma" ends the address in "/ma.mp3".
            mediaPlayer.setDataSource(url + URLEncoder.encode(keyword, "UTF-8") + "/" + URLEncoder.encode(pinYin, "UTF-8") + ".mp3");
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Only exceptions thrown while setting up fall back to synthesizing the whole keyword.
            // Problems reported later, during asynchronous preparation, do not reach this catch.
            e.printStackTrace();
            //如果之前保存的音有问题，读整个词。
            speakKeyword();
        }
    }

    @Override
    //异步准备音频就绪回调
    public void onPrepared(MediaPlayer mp) {
        // Playback starts only once the asynchronous prepare has finished.
        mp.start();
        Log.error("mediaPlayer", "onPrepared");
    }


    /***
     * 播放单字词
     */
    private void speakKeyword() {
        // Synthesis runs on the cloud engine, so it needs both a keyword and a network connection.
        if (StringUtils.isEmpty(keyword) || keyword.length() < 1) {
            return;
        }
        // 判断是否有网络
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }
        // 1.创建 SpeechSynthesizer 对象
        speechSynthesizer = SpeechSynthesizer.createSynthesizer(activity.getApplicationContext(), null);
        // 2.合成参数设置
        if (speechSynthesizer != null) {
            //设置发音的人
            speechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "xiaoyan");
            speechSynthesizer.setParameter(SpeechConstant.SPEED, "0");// 设置合成语速（取值范围 0~100）
            speechSynthesizer.setParameter(SpeechConstant.VOLUME, "100"); // 设置合成音量（取值范围 0~100）
            // 后端合成此处必须为 cloud
            speechSynthesizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
            // A new synthesizer is created on every call, replacing the field. synthesizerListener
            // has empty methods, so playback progress and completion are not tracked.
            speechSynthesizer.startSpeaking(keyword, synthesizerListener); // 3.开始合成
        }
    }

    // 合成监听器
    private SynthesizerListener synthesizerListener = new SynthesizerListener() {
        @Override
        //开始播放
        public void onSpeakBegin() {
        }

        @Override
        // 暂停播放
        public void onSpeakPaused() {
        }

        @Override
        //继续播放
        public void onSpeakResumed() {
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
        }

        @Override
        //合成进度
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
        }

        @Override
        public void onCompleted(SpeechError error) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    // 听写监听器
    private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        // 开始说话
        public void onBeginOfSpeech() {
            // The loading dialog doubles as the prompt to speak while audio is captured.
            showLoading("请说出要查询的字词");
        }

        @Override
        // 语音采集发生错误
        public void onError(SpeechError error) {
            // Three specific SDK error codes each get their own toast. Any other code gets the
            // generic retry prompt.
            Log.debug(tag, "error:" + error.getPlainDescription(true));
            dismissLoading();
            if (error.getErrorCode() == 59) {
                GlobalToast.showMessage(activity, "声音太小");
            } else if (error.getErrorCode() == 61) {
                GlobalToast.showMessage(activity, "声音太短");
            } else if (error.getErrorCode() == 58) {
                GlobalToast.showMessage(activity, "太多噪音");
            } else {
                GlobalToast.showMessage(activity, "请重试");
            }
        }

        @Override
        // 说话结束
        public void onEndOfSpeech() {
            dismissLoading();
        }

        @Override
        // 听写结果 isLast 是否最后一条听写结果
        public void onResult(RecognizerResult result, boolean isLast) {
            Log.debug(tag, "result:" + result.getResultString());
            // Every partial result updates the input box through the segment map. Only the last
            // result can trigger a search.
            handleRecognizerResult(result);
            if (isLast) {
                // Filtered text of 1 to 4 characters becomes the keyword and is searched. Longer
                // or empty text stays in the box with the cursor at its end. A 3-character result
                // passes this check, but search makes no request for it.
                String str = StringUtils.filterText(inputField.getText().toString());
                inputField.setText(str);
                if (str.length() > 0 && str.length() < 5) {
                    keyword = str;
                    search();
                } else {
                    inputField.setSelection(str.length());
                }
                dismissLoading();
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * @Description: 讯飞语音录入
     */
    private void handleRecognizerResult(RecognizerResult result) {
        // The text comes from ResultParser, and the segment number comes from the result's sn
        // field.
        String text = ResultParser.parseText(result.getResultString());
        String sn = null;
        try {
            JSONObject resultJson = new JSONObject(result.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A repeated sn overwrites its text in place while keeping its position. If the JSON fails
        // to parse, the key is null, which a LinkedHashMap accepts.
        recognizedSegments.put(sn, text);
        String tempStr;
        StringBuilder tempString = new StringBuilder();
        // The input box always shows all segments joined in arrival order; segments with texts A
        // then B show AB.
        for (String key : recognizedSegments.keySet()) {
            tempStr = recognizedSegments.get(key);
            tempString.append(tempStr);
        }
        inputField.setText(tempString.toString());
        // Places the cursor after the rebuilt text.
        inputField.setSelection(inputField.length());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left: // 点击了返回按钮
                this.onBackPressed();
                break;
            case R.id.head_right: // 点击了语音按钮
                // The voice button only hides the keyboard here, and only when speechUtility
                // exists.
                if (speechUtility != null) {
                    hideSoftInput();
                }
                break;
            case R.id.confirmButton: // 点击了查询按钮
                // Any dictation in progress is stopped before the typed text is read.
                stopListening();
                hideSoftInput();
                // Trimming means surrounding spaces do not change the length that search uses to
                // pick a query.
                keyword = inputField.getText().toString().trim();
                search();
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    /**
     * 停止解析GIF
     */
    private void releaseGif() {
        // Stops and recycles the previous animation, and recycles the bitmap. Both fields are then
        // nulled so a recycled object is never shown again.
        if (gifDrawable != null) {
            gifDrawable.stop();
            gifDrawable.recycle();
        }
        gifDrawable = null;
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    // 结束听写服务
    private void destroyRecognizer() {
        // 停止听写
        stopListening();
        // Listening is stopped first, then the recognizer is destroyed and all dictation state is
        // dropped.
        if (speechRecognizer != null) {
            speechRecognizer.startListening(null);
            speechRecognizer.destroy();
        }
        speechRecognizer = null;
        recognizerListener = null;
        recognizedSegments = null;
    }

    // 结束合成服务
    private void destroySynthesizer() {
        // 停止听写
        stopListening();
        // 关闭和释放 SpeechSynthesizer 对象
        if (speechSynthesizer != null) {
            // Current speech is stopped before the synthesizer is destroyed.
            speechSynthesizer.stopSpeaking();
            speechSynthesizer.destroy();
        }
        speechSynthesizer = null;
        synthesizerListener = null;
    }

    // 结束语音服务
    private void destroySpeechUtility() {
        // Null-safe, because speechUtility is set only when initSpeechUtility passes its device
        // checks.
        if (speechUtility != null) {
            speechUtility.destroy();
        }
        speechUtility = null;
    }

    /**
     * 播放GIF
     */
    private void showGif(byte[] bytes) {
        //汉典GIF
        if (gifImage == null) {
            // Both images are created once and reused for later characters. Inserting them at
            // indices 0 and 1 places them before any children the frame already has in drawing
            // order.
            FrameLayout.LayoutParams gifParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            gifImage = new GifImageView(activity);
            gifParams.gravity = Gravity.CENTER_HORIZONTAL;
            gifImage.setLayoutParams(gifParams);
            gifContainer.addView(gifImage, 0);
        }
        //左边GIF图片
        if (gifLeftImage == null) {
            FrameLayout.LayoutParams leftGifParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            gifLeftImage = new ImageView(activity);
            leftGifParams.gravity = Gravity.TOP | Gravity.START;
            gifLeftImage.setLayoutParams(leftGifParams);
            gifLeftImage.setImageResource(R.drawable.cidian_left_gif);
            gifContainer.addView(gifLeftImage, 1);
        }
        // The previous image is freed before the new bytes are decoded.
        releaseGif();
        // Movie decoding only tests whether the bytes form an animation. A null result falls back
        // to a static bitmap.
        Movie movie = android.graphics.Movie.decodeByteArray(bytes, 0, bytes.length);
        gifImage.setVisibility(View.VISIBLE);
        gifLeftImage.setVisibility(View.VISIBLE);
        if (movie != null) {
            try {
                // If GifDrawable cannot read the bytes, gifDrawable stays null and the image view
                // is cleared.
                gifDrawable = new GifDrawable(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
            gifImage.setImageDrawable(gifDrawable);
        } else {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            gifImage.setImageBitmap(bitmap);
        }
    }

    /**
     * 获取编辑框的焦点弹出软键盘
     */
    private void showSoftInput() {
        // Forces the keyboard up for the input field, used after an empty search.
        InputMethodManager imm = (InputMethodManager) inputField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputField, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 语音输入对话框
     */
    private void showVoiceInputDialog() {
        // 获取包名
        String packageName = AppUtils.getPackageName(activity);
        // The dialog appears only when recording permission is already granted; otherwise nothing
        // is shown.
        int hasRecordAudioPermission = getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, packageName);
        if (hasRecordAudioPermission == PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("请说出您要查找的字词");
            builder.setTitle("语音输入");
            builder.setPositiveButton("开始", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // 创建听写对象
                    if (speechRecognizer == null) {
                        // The recognizer is created once and kept for later dictations.
                        speechRecognizer = SpeechRecognizer.createRecognizer(activity.getApplicationContext(), null);
                    }
                    // Creation can yield null, in which case nothing is started.
                    if (speechRecognizer != null) {
                        // 设置参数 iat：听写
                        speechRecognizer.setParameter(SpeechConstant.DOMAIN, "iat");
                        speechRecognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");// 语言 中文
                        speechRecognizer.setParameter(SpeechConstant.ACCENT, "mandarin");// 方言 普通话
                        // Old segments are cleared so a new dictation does not add to the previous
                        // text.
                        recognizedSegments.clear();
                        // 播放开始听写声音
                        playStartSound();
                        //开始听写 参数：听写监听器
                        int result = speechRecognizer.startListening(recognizerListener);
                        // A nonzero return means listening did not start.
                        if (result != 0) {
                            GlobalToast.showMessage(activity, "请重试");
                        }
                    }
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            // The dialog is styled after show, once it has been displayed.
            DialogUtils.styleDialog(dialog);
        }
    }

    /**
     * 解释一个字
     */
    private void showCharacterResult() {
        // Uses the entry stored by queryCharacter. With none stored, only the not-found toast
        // appears.
        if (resultJson != null) {
            resetViews();
            pinyin = resultJson.optString("pinyin");
            String bihua = resultJson.optString("bihua");
            String bushou = resultJson.optString("bushou");
            if (StringUtils.isNotEmpty(pinyin)) {
                pinyinContainer.setVisibility(View.VISIBLE);
                TextView pinyinTextView = new TextView(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                pinyinTextView.setText("拼音：");
                pinyinTextView.setTextSize(16);
                ColorStateList csl = ContextCompat.getColorStateList(activity, R.color.black);
                if (csl != null) {
                    pinyinTextView.setTextColor(csl);
                }
                pinyinTextView.getPaint().setFakeBoldText(true);
                pinyinContainer.addView(pinyinTextView, layoutParams);
                // Splits the reading on commas and shows at most 4 syllables. Each is followed by
                // a sound button tagged with its index. "a,b,c,d,e" yields buttons tagged 0 to 3,
                // and e is not shown.
                pinyinSyllables = pinyin.split(",");
                TextView syllableTextView;
                ImageView soundImageView;
                for (int i = DEFAULT_INDEX; i < pinyinSyllables.length && i < 4; i++) {
                    syllableTextView = new TextView(activity);
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams1.setMargins(DEFAULT_INDEX, DEFAULT_INDEX, DEFAULT_INDEX, DEFAULT_INDEX);
                    syllableTextView.setText(pinyinSyllables[i]);
                    syllableTextView.setTextSize(18);
                    syllableTextView.setTextColor(ContextCompat.getColor(activity, R.color.black));
                    syllableTextView.getPaint().setFakeBoldText(true);
                    pinyinContainer.addView(syllableTextView, layoutParams1);
                    soundImageView = new ImageView(activity);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // 20 px before each sound button and 50 px after it separate one syllable from
                    // the next.
                    layoutParams2.setMargins(20, DEFAULT_INDEX, 50, DEFAULT_INDEX);
                    layoutParams2.gravity = Gravity.CENTER_VERTICAL;
                    soundImageView.setImageResource(R.drawable.btn_sound);
                    soundImageView.setOnClickListener(pinyinClickListener);
                    soundImageView.setTag(i);
                    pinyinContainer.addView(soundImageView, layoutParams2);
                }
            }
            if (StringUtils.isNotEmpty(bihua)) {
                strokeCountText.setVisibility(View.VISIBLE);
                strokeCountText.setText("笔画：" + bihua);
            }
            if (StringUtils.isNotEmpty(bushou)) {
                radicalText.setVisibility(View.VISIBLE);
                radicalText.setText("部首：" + bushou);
            }
            try {
                // Explanation lines are joined with <br>, so [x, y, z] becomes x<br>y<br>z and
                // renders as separate lines in the example view. The first entry is cast to
                // String, and later ones are appended as objects.
                JSONArray jijie = resultJson.optJSONArray("jijie");
                if (jijie != null) {
                    int count = jijie.length();
                    StringBuilder exampleString = new StringBuilder();
                    for (int i = DEFAULT_INDEX; i < count; i++) {
                        if (i == 0) {
                            exampleString = new StringBuilder((String) jijie.get(i));
                        } else {
                            exampleString.append("<br>").append(jijie.get(i));
                        }
                    }
                    if (StringUtils.isNotEmpty(exampleString.toString())) {
                        exampleText.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            exampleText.setText(Html.fromHtml(exampleString.toString(), Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            exampleText.setText(Html.fromHtml(exampleString.toString()));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            GlobalToast.showMessage(activity, "没有找到！");
        }
    }


    private View.OnClickListener pinyinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing to play until a character result has split its reading.
            if (pinyinSyllables == null || pinyinSyllables.length <= DEFAULT_INDEX)
                return;
            // The tag is the index set in showCharacterResult. Buttons exist only for indices
            // below both the syllable count and 4, so the index stays within the array.
            int index = (int) ((ImageView) v).getTag();
            String py = pinyinSyllables[index];
            if (StringUtils.isNotEmpty(py)) {
                playPinyin(py);
            }
        }
    };

    private View.OnClickListener pronounceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Speaks the whole keyword, not a single syllable.
            if (StringUtils.isNotEmpty(keyword)) {
                speakKeyword();
            }
        }
    };

    private View.OnClickListener idiomVideoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Needs a keyword of at least 3 characters. Idioms reach this listener with 4.
            if (StringUtils.isNotEmpty(keyword) && keyword.length() >= 3) {
                String idiomURL = null;
                try {
                    // The video path is chengyu/ plus the URL-encoded keyword. The player receives
                    // the base address separately under videoURL.
                    idiomURL = "chengyu/" + URLEncoder.encode(keyword, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If encoding failed, the path stays null and no player is launched.
                if (idiomURL != null) {
                    VideoInfo videoInfo = new VideoInfo();
                    videoInfo.setTitle(keyword);
                    videoInfo.setPath(idiomURL);
                    Intent intent = new Intent(activity, VideoPlayer.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("video", videoInfo);
                    bundle.putString("videoURL", getResources().getString(R.string.D_URL) + "/video/");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        }
    };

    @Override
    /**
     * 监听软键盘的搜索事件
     * @param v 触发当前事件的输入框
     * @param actionId 活动ID
     * @param event 触发事件
     * @return boolean 是否处理了该事件
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Responds to the keyboard's search action or an Enter key event. event is null for plain
        // keyboard actions, hence the check. Returning true consumes the action.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideSoftInput();
            keyword = inputField.getText().toString().trim();
            search();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both dictation and speech are stopped. A cancelled AsyncTask calls onCancelled instead
        // of onPostExecute, so showGif does not run for a paused page.
        stopListening(); // 停止听写
        stopSpeaking();// 停止合成
        if (gifTask != null && !gifTask.isCancelled()) {
            gifTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gifTask != null && !gifTask.isCancelled()) {
            gifTask.cancel(true);
        }
        // Playback is paused, then the player is reset and released so its native resources are
        // freed.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        destroySynthesizer();
        gifImage = null;
        // Recycles whichever animation or bitmap is currently held.
        releaseGif();
        keyword = null;
        // Listener fields are dropped at teardown.
        pinyinClickListener = null;
        pronounceClickListener = null;
        idiomVideoClickListener = null;
    }

    /**
     * 停止听写
     */
    private void stopListening() {
        // Null-safe, because the recognizer exists only after dictation has started once.
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
        }
    }

    /**
     * 停止语音播报
     */
    private void stopSpeaking() {
        // Null-safe, because the synthesizer exists only after speakKeyword has run.
        if (speechSynthesizer != null) {
            speechSynthesizer.stopSpeaking();
        }
    }

    /**
     * 申请权限
     */
    private void requestPermissions(String... permissions) {
        // Asks only for the permissions getUngrantedPermissions returns, using request code 0.
        // Nothing is requested for null input or an empty list.
        if (permissions == null) {
            return;
        }

        List<String> requestList = getUngrantedPermissions(permissions);

        if (requestList != null && requestList.size() > 0) {
            String[] requestArray = new String[requestList.size()];
            requestList.toArray(requestArray);
            ActivityCompat.requestPermissions(activity, requestArray, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 updates the flag, matching the code used in requestPermissions.
        if (requestCode == 0) {
            permissionGranted = !hasDenied(grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only bookWord survives recreation; initArguments reads it back and setupView searches it
        // again.
        outState.putString("book_word", bookWord);
    }
}
