/*
 * Drives a live room screen that combines a voice conference call, a group chat with text and
 * image messages, and a pager of slide images. A role "3" device pages through the slides and the
 * other devices follow it. initData resolves the book, the room and the role string that later
 * setup reads. initState then checks the recording permission, requests the slide info and hands
 * RoomHandler to RoomSdkManager, whose messages start the call, join the group and deliver chat. A
 * role "3" device rebroadcasts its current page every 3 s as a text tagged changePPT, and
 * handleIncoming moves other pagers to that page, with inCall, paused and scrolling gating each
 * step.
 */
package com.mibevel.PrimaryClassPhone.room.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.base.BaseActivity;
import com.base.BaseApplication;
import com.base.PreferenceUtil;
import com.util.ClickUtil;
import com.util.FileUtil;
import com.util.NetworkUtil;
import com.util.SdkUtil;
import com.util.ChannelUtil;
import com.util.StorageUtil;
import com.util.StringUtil;
import com.util.UserUtil;
import com.util.log.Logger;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.download.DownloadController;
import com.mibevel.PrimaryClassPhone.bookself.request.PptInfoTask;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import app.book.Book;
import com.mibevel.PrimaryClassPhone.model.room.Room;
import com.mibevel.PrimaryClassPhone.room.adapter.ChatAdapter;
import com.mibevel.PrimaryClassPhone.room.adapter.MemberAdapter;
import com.mibevel.PrimaryClassPhone.room.adapter.PptPageAdapter;
import com.mibevel.PrimaryClassPhone.room.request.GrantMicRequest;
import com.mibevel.PrimaryClassPhone.room.request.LeaveMicTask;
import com.mibevel.PrimaryClassPhone.room.request.StartRecordTask;
import com.mibevel.PrimaryClassPhone.room.request.StopRecordTask;
import com.mibevel.PrimaryClassPhone.room.request.VolumeTask;
import com.mibevel.PrimaryClassPhone.room.emoji.EmojiGrid;
import com.mibevel.PrimaryClassPhone.room.emoji.EmojiconEditText;
import com.mibevel.PrimaryClassPhone.user.CropImageActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.Tencent;
import com.view.MyViewPager;
import com.view.TipDialogUtil;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECChatManager.OnSendMessageListener;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.ECGroupManager.OnGetGroupDetailListener;
import com.yuntongxun.ecsdk.ECGroupManager.OnJoinGroupListener;
import com.yuntongxun.ecsdk.ECGroupManager.OnQueryGroupMembersListener;
import com.yuntongxun.ecsdk.ECInitParams;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.ECMessage.Direction;
import com.yuntongxun.ecsdk.ECMessage.Type;
import com.yuntongxun.ecsdk.ECVoIPCallManager;
import com.yuntongxun.ecsdk.ECVoIPCallManager.CallType;
import com.yuntongxun.ecsdk.ECVoIPCallManager.ECCallState;
import com.yuntongxun.ecsdk.ECVoIPCallManager.OnVoIPListener;
import com.yuntongxun.ecsdk.ECVoIPCallManager.VoIPCall;
import com.yuntongxun.ecsdk.ECVoIPSetupManager;
import com.yuntongxun.ecsdk.VideoRatio;
import com.yuntongxun.ecsdk.VoIPCallUserInfo;
import com.yuntongxun.ecsdk.VoipMediaChangedInfo;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECGroupMember;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RoomActivity extends BaseActivity implements
		OnPageChangeListener, OnEditorActionListener {
	/**
	 * Accounts granted the mic, which loadMembers marks "online" in the member list. The list is
	 * static, so it is shared by every instance, and it exists only for roles other than "1"; add
	 * and remove do nothing while it is null.
	 */
	public static List<String> onlineAccounts;
	/**
	 * Second colon-separated field of a message's user data that marks a page-sync message rather
	 * than chat. sendPageChange writes "<nickname>:changePPT" and handleIncoming splits on ':' to
	 * find it.
	 */
	private static final String CHANGE_PPT_TYPE = "changePPT";
	/**
	 * Full wake lock created in initData, acquired in onResume and released in onPause, so it is
	 * held only while the room is in the foreground.
	 */
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Becomes true only when the call reaches ECCALL_ANSWERED and false on failure or release.
	 * Sending text, picking images, voice requests, volume changes, member management and the page
	 * broadcast all check it.
	 */
	private boolean inCall = false;
	/**
	 * True from onPause until onResume. Incoming chat, call events, chat adapter creation and page
	 * broadcasts are skipped while it is set.
	 */
	private boolean paused = false;
	/**
	 * True while the slide zip downloads, so that onResume re-registers the download receiver and
	 * the retry click does not start a second fetch.
	 */
	private boolean downloading = false;
	/**
	 * True while the user drags the pager. Incoming page-sync messages are dropped meanwhile, so a
	 * remote page change does not fight the drag.
	 */
	private boolean scrolling;
	private String pptDir;
	private TimerTask pageSwitchTask;
	private String downloadUrl;
	private ViewGroup chatView;
	private TextView chatTab;
	private TextView infoTab;
	private TextView memberTab;
	private WebView infoWebView;
	private ListView memberList;
	private List<ECGroupMember> groupMembers;
	/**
	 * Set by the info WebView's onPageFinished. Until a page has finished, each visit to the info
	 * tab applies the settings and loads the room's info URL again.
	 */
	private boolean pageLoaded;
	private ECGroupMember selectedMember;
	/**
	 * Set when the mic dialog opens from the member list and cleared when a mic button is pressed.
	 * While it is set, handler message 202 does not reload the members.
	 */
	private boolean routeToRoom;
	private String selectedAccount;
	private String selectedName;
	/**
	 * Holds 1, 2 or 3 for the chat, info or member tab last tapped, and stays 0 until a tab is
	 * tapped. The mic callbacks refresh the member rows only when it is 3.
	 */
	private int tabIndex;
	/**
	 * View that had focus before a remote page change disabled the decor view. When the pager goes
	 * idle, the input field gets focus back if it was this view.
	 */
	private View focusedView;
	private EmojiconEditText inputEdit;
	private Button sendButton;
	private ListView chatList;
	private ImageButton pictureButton;
	private ImageButton voiceButton;
	private ImageButton volumeButton;
	private ImageButton emojiButton;
	private EmojiGrid emojiGrid;
	private ChatAdapter chatAdapter;
	private ECGroup group;
	private String cameraPath;
	/**
	 * Latest request of each kind, kept so that releaseResources can cancel it. A newer request of
	 * the same kind replaces the reference, so only the latest one can be cancelled.
	 */
	private LeaveMicTask leaveMicTask;
	private GrantMicRequest joinMicTask;
	private VolumeTask volumeTask;
	private StartRecordTask startRecordTask;
	private StopRecordTask stopRecordTask;
	private PptInfoTask pptInfoTask;
	private Book book;
	private Room room;
	/**
	 * Role string read from preferences. It picks the listeners, visible controls and pager
	 * scrolling, and decides which errors are logged and who sends or follows page changes.
	 */
	private String roleId;
	/**
	 * These three codes are the only ones this class posts itself. The other numeric codes that
	 * RoomHandler handles are not sent from this class.
	 */
	private static final int MSG_BACK = 100;
	private static final int MSG_SEND_PAGE = 101;
	private static final int MSG_UNLOCK_SCROLL = 109;
	private HeadsetReceiver headsetReceiver;
	private NetworkReceiver networkReceiver;
	/**
	 * Created when a download starts and released when it finishes or when the activity is
	 * destroyed; it is null otherwise.
	 */
	private DownloadController pptDownloader;
	private DownloadReceiver downloadReceiver;
	private Timer timer;
	private int currentPage;
	private ImageView headLeftImage;
	private ImageView headRightImage;
	private TextView titleView;
	/**
	 * Id returned by makeCall. releaseCall ends a call only when this is non-empty.
	 */
	private String callId;
	private VoIPCall voipCall;
	/**
	 * Kept so that showCallFailed does not stack a second failure dialog while one is still
	 * showing.
	 */
	private Dialog permissionDialog;
	private MyViewPager pptPager;
	/**
	 * Number of entries counted in pptDir when the pages are shown. handleIncoming ignores page
	 * numbers at or above it.
	 */
	private int pageCount;
	private ViewGroup pptLoadingView;
	private TextView pptDownloadText;
	/**
	 * One ImageView per page, handed to PptPageAdapter. loadPageImage fills entry n with
	 * page(n+1).jpg.
	 */
	private List<ImageView> pageViews;
	/**
	 * RoomHandler holds only a weak reference, so queued or delayed messages do not keep a
	 * destroyed activity reachable.
	 */
	private final Handler handler = new RoomHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the book and room saved by onSaveInstanceState. initData later assigns the same
		// fields from the intent extras.
		if (null != savedInstanceState) {
			book = (Book) savedInstanceState.getSerializable("book");
			room = (Room) savedInstanceState.getSerializable("room");
		}
	}

	@Override
	protected void initData() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"My Lock");
		// Whenever an intent exists, both fields are replaced by its extras, even if an extra is
		// absent.
		if (getIntent() != null) {
			book = (Book) getIntent().getSerializableExtra("book");
			room = (Room) getIntent().getSerializableExtra("room");
		}

		if (book == null || room == null) {
			exitRoom();
		}

		String uid = PreferenceUtil.getInstance().getString("uid");
		roleId = PreferenceUtil.getInstance().getString("roleid");

		// Role "3" is kept only for the room's owner. Any other user stored with that role is
		// treated as "1" from here on.
		if (roleId.equals("3")) {
			if (!room.getOwnerId().equals(uid)) {
				roleId = "1";
			}
		}

		// The list is created once and then shared while it stays non-null. releaseResources
		// clears it and sets it to null, so the next room creates it again.
		if (!roleId.equals("1") && onlineAccounts == null) {
			onlineAccounts = new ArrayList<String>();
		}

		// For example "<sdcard>/classroom/<subjectId>/<editionId>/<bookId>". It holds the
		// zip and the page images named page1.jpg, page2.jpg and so on.
		pptDir = StorageUtil.getSdCardPath() + File.separator + "classroom"
				+ File.separator + book.getSubjectId() + File.separator + book.getEditionId()
				+ File.separator + book.getBookId();
		// Both directories are made up front. pptDir receives the zip and its unpacked pages, and
		// classroom/image receives camera shots and copies of images being sent.
		FileUtil.createDir(pptDir);
		FileUtil.createDir(StorageUtil.getSdCardPath() + File.separator + "classroom/image");

	}

	/**
	 * Adds the account only once, so a duplicate grant does not add a second entry.
	 */
	static void addOnlineAccount(String account) {
		if (onlineAccounts != null) {
			if (!onlineAccounts.contains(account)) {
				onlineAccounts.add(account);
			}
		}
	}

	/**
	 * Removing an account that is not in the list, or calling this while the list is null, changes
	 * nothing.
	 */
	static void removeOnlineAccount(String account) {
		if (onlineAccounts != null) {
			if (onlineAccounts.contains(account)) {
				onlineAccounts.remove(account);
			}
		}
	}

	/**
	 * Both objects go into the bundle as Serializable values because the paths, requests and group
	 * ids built later all depend on them.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("book", book);
		outState.putSerializable("room", room);
		Logger.info(tag, "保存数据状态");
		super.onSaveInstanceState(outState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Logger.debug(tag, "onRestoreInstanceState");
		if (null != savedInstanceState) {
			book = (Book) savedInstanceState.getSerializable("book");
			room = (Room) savedInstanceState.getSerializable("room");
		}
	}

	@Override
	protected void initViews() {
		headLeftImage = (ImageView) findViewById(R.id.head_left);
		headRightImage = (ImageView) findViewById(R.id.head_right);
		pptPager = (MyViewPager) findViewById(R.id.pptViewPaper);
		pptLoadingView = (ViewGroup) findViewById(R.id.pptLoadingView);
		pptDownloadText = (TextView) findViewById(R.id.pptDownloadText);

		titleView = (TextView) findViewById(R.id.titleText);

		chatList = (ListView) findViewById(R.id.chat_list);
		inputEdit = (EmojiconEditText) findViewById(R.id.chat_input_et1);
		sendButton = (Button) findViewById(R.id.send_msg_btn);
		pictureButton = (ImageButton) findViewById(R.id.pictureButton);
		voiceButton = (ImageButton) findViewById(R.id.voiceButton);
		volumeButton = (ImageButton) findViewById(R.id.volumeButton);
		emojiButton = (ImageButton) findViewById(R.id.emojiButton);
		emojiGrid = (EmojiGrid) findViewById(R.id.emojiGrid);
		chatTab = (TextView) findViewById(R.id.navigation1Text);
		infoTab = (TextView) findViewById(R.id.navigation2Text);
		memberTab = (TextView) findViewById(R.id.navigation3Text);
		infoWebView = (WebView) findViewById(R.id.infoWebView);
		memberList = (ListView) findViewById(R.id.memberListView);
		chatView = (ViewGroup) findViewById(R.id.chatView);
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.room_activity);
	}

	@Override
	protected void bindListeners() {
		// Each role wires only its extra controls. Role "1" gets the voice request button, "2"
		// gets the volume button and member list, and "3" gets the member list; "2" and "3" share
		// the member click listener that opens the mic dialog.
		switch (roleId) {
		case "1":
			voiceButton.setOnClickListener(this);
			break;
		case "3":
			memberList.setOnItemClickListener(memberClickListener);
			memberTab.setOnClickListener(this);
			break;
		case "2":
			volumeButton.setOnClickListener(this);
			memberList.setOnItemClickListener(memberClickListener);
			memberTab.setOnClickListener(this);
			break;
		}

		pptPager.addOnPageChangeListener(this);
		headLeftImage.setOnClickListener(this);
		headRightImage.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		pictureButton.setOnClickListener(this);
		emojiButton.setOnClickListener(this);
		chatList.setOnItemClickListener(chatItemListener);
		inputEdit.addTextChangedListener(inputTextWatcher);
		inputEdit.setOnFocusChangeListener(focusChangeListener);
		inputEdit.setOnEditorActionListener(editorActionListener);
		inputEdit.setOnTouchListener(inputTouchListener);
		emojiGrid.setOnEmojiItemClickListener(emojiClickListener);
		// A TextView keeps a single editor action listener, so this call replaces
		// editorActionListener set above. The activity's onEditorAction is the one that runs.
		inputEdit.setOnEditorActionListener(this);
		chatTab.setOnClickListener(this);
		infoTab.setOnClickListener(this);
		initInfoWebViewClient();
	}

	private void initInfoWebViewClient() {
		infoWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				pageLoaded = true;
				super.onPageFinished(view, url);
			}
		});
	}

	@Override
	protected void initState() {
		// Every input starts disabled. They are enabled later by the network receiver, by a
		// successful group join, or when the call is answered.
		inCall = false;
		inputEdit.setEnabled(false);
		sendButton.setEnabled(false);
		pictureButton.setEnabled(false);
		voiceButton.setEnabled(false);
		inputEdit.setText("");

		emojiGrid.setVisibility(View.GONE);
		emojiButton.setVisibility(View.VISIBLE);
		pictureButton.setVisibility(View.VISIBLE);
		inputEdit.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.VISIBLE);
		infoWebView.setVisibility(View.GONE);
		memberList.setVisibility(View.GONE);
		chatView.setVisibility(View.VISIBLE);

		// Only role "3" may swipe the pager; the other roles follow page-sync messages. Roles "2"
		// and "3" get the member button image in the header.
		switch (roleId) {
		case "1":
			voiceButton.setVisibility(View.VISIBLE);
			pptPager.setScrollble(false);
			volumeButton.setVisibility(View.GONE);
			memberTab.setVisibility(View.GONE);
			break;
		case "3":
			headRightImage.setImageResource(R.drawable.title_btn_member);
			pptPager.setScrollble(true);
			voiceButton.setVisibility(View.GONE);
			volumeButton.setVisibility(View.GONE);
			memberTab.setVisibility(View.VISIBLE);
			break;
		case "2":
			headRightImage.setImageResource(R.drawable.title_btn_member);
			pptPager.setScrollble(false);
			voiceButton.setVisibility(View.GONE);
			volumeButton.setVisibility(View.VISIBLE);
			memberTab.setVisibility(View.VISIBLE);
			break;
		}

		// Restricted mode hides the emoji and picture buttons whatever the role.
		if (MyApplication.restrictedMode) {
			emojiButton.setVisibility(View.GONE);
			pictureButton.setVisibility(View.GONE);
		}

		titleView.setText("正在连接...");

		checkRecordPermission();

		fetchPptInfo();

		// The handler is registered last, after the views, roleId and inputs are set up, because
		// the messages it dispatches touch all of them.
		RoomSdkManager.setHandler(handler);
	}

	// Warns when the manifest grants recording but the runtime permission is missing
	private void checkRecordPermission() {
		String pkg = ChannelUtil.getPackageName(activity);
		int permission1 = getPackageManager().checkPermission(
				Manifest.permission.RECORD_AUDIO, pkg);
		int permission2 = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.RECORD_AUDIO);
		if (permission1 == PackageManager.PERMISSION_GRANTED
				&& permission2 != PackageManager.PERMISSION_GRANTED) {
			TipDialogUtil.show(activity, R.drawable.tips_error, "请开启录音权限");
		}
	}

	/**
	 * Flag 0 asks the input method to hide whether or not the user opened it explicitly. Without a
	 * focused view that has a window token, nothing happens.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			View view = getCurrentFocus();
			if (view != null) {
				IBinder windowToken = view.getWindowToken();
				if (windowToken != null) {
					imm.hideSoftInputFromWindow(windowToken, 0);
				}
			}
		}
	}

	/**
	 * Same lookup as hideKeyboard, but it passes HIDE_NOT_ALWAYS. It is used when the emoji button
	 * closes the emoji panel.
	 */
	private void hideKeyboardForced() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			View view = getCurrentFocus();
			if (view != null) {
				IBinder windowToken = view.getWindowToken();
				if (windowToken != null) {
					imm.hideSoftInputFromWindow(windowToken,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	}

	/**
	 * Runs on destroy. It releases the SDK, receivers, timers and the temporary camera file,
	 * clears pending handler messages and the shared online list, cancels each stored request, and
	 * drops the activity's references to views, tasks and listeners.
	 */
	private void releaseResources() {
		inCall = false;
		SdkUtil.release(MyApplication.getInstance());
		unregisterHeadsetReceiver();
		stopTimers();
		// Cancels Volley requests that were queued under this activity's tag through
		// addToRequestQueue.
		MyApplication.getInstance().cancelPendingRequests(tag);

		if (pptPager != null) {
			pptPager.removeAllViews();
		}

		// cameraPath is classroom/image/temp.jpg, written by the camera in takePhoto.
		if (StringUtil.isNotEmpty(cameraPath)) {
			FileUtil.deleteFile(cameraPath);
		}

		if (inputEdit != null) {
			inputEdit.listener = null;
			inputEdit.setOnEditorActionListener(null);
			inputEdit.setOnTouchListener(null);
			inputEdit.removeTextChangedListener(null);
			inputEdit.clearComposingText();
			inputEdit = null;
		}

		if (handler != null) {
			// A null token removes every pending message and callback, including a delayed
			// MSG_BACK or MSG_UNLOCK_SCROLL.
			handler.removeCallbacksAndMessages(null);
		}

		if (groupMembers != null) {
			groupMembers.clear();
		}

		groupMembers = null;

		inCall = false;
		paused = true;
		downloading = false;
		scrolling = false;

		book = null;
		room = null;

		pptPager = null;
		chatList = null;

		if (pptDownloader != null) {
			pptDownloader.release();
		}

		pptDownloader = null;
		voipCall = null;
		group = null;
		inputTextWatcher = null;
		leaveMicCallback = null;
		joinMicCallback = null;
		leaveMicError = null;
		joinMicError = null;
		voipListener = null;
		retryClickListener = null;
		pptInfoError = null;
		pptInfoCallback = null;

		// onlineAccounts is static, so clearing it here also affects any other live RoomActivity.
		if (onlineAccounts != null) {
			onlineAccounts.clear();
		}

		onlineAccounts = null;

		if (stopRecordTask != null) {
			stopRecordTask.cancel();
		}
		stopRecordTask = null;

		if (volumeTask != null) {
			volumeTask.cancel();
		}
		volumeTask = null;

		if (startRecordTask != null) {
			startRecordTask.cancel();
		}
		startRecordTask = null;

		if (joinMicTask != null) {
			joinMicTask.cancel();
		}
		joinMicTask = null;

		if (leaveMicTask != null) {
			leaveMicTask.cancel();
		}
		leaveMicTask = null;

		if (pptInfoTask != null) {
			pptInfoTask.cancel();
		}
		pptInfoTask = null;

		chatItemListener = null;
		focusChangeListener = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	@Override
	protected void onPause() {
		// Undoes everything onResume started and drops pending handler messages. onResume posts
		// MSG_UNLOCK_SCROLL again for that reason.
		super.onPause();
		paused = true;
		// WakeLock is reference counted by default, so each acquire in onResume has to meet
		// exactly one release here.
		if (wakeLock != null) {
			wakeLock.release();
		}

		hideKeyboard();
		unregisterHeadsetReceiver();
		unregisterDownloadReceiver();
		unregisterNetworkReceiver();

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		SdkUtil.release(MyApplication.getInstance());
	}

	/**
	 * The wake lock acquired here pairs with the release in onPause. The download receiver is
	 * registered again on resume while a download is running.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		if (wakeLock != null) {
			wakeLock.acquire();
		}

		registerHeadsetReceiver();
		registerNetworkReceiver();
		if (downloading) {
			registerDownloadReceiver();
		}
		handler.sendEmptyMessage(MSG_UNLOCK_SCROLL);
	}

	/**
	 * Registered on every resume and unregistered on every pause. The connectivity change
	 * broadcast is sticky, so onReceive runs right after registration with the current state.
	 */
	private void registerNetworkReceiver() {
		if (networkReceiver == null) {
			networkReceiver = new NetworkReceiver();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(networkReceiver, intentFilter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * For wired headset intents, state 0 routes audio to the loudspeaker and any other state to
	 * the earpiece. The Bluetooth action registered for it fails the action check here and changes
	 * nothing.
	 */
	private class HeadsetReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_HEADSET_PLUG.equals(action)
					&& intent.hasExtra("state")) {
				int state = intent.getIntExtra("state", 0);
				if (state == 0) {
					Logger.info(tag, "耳机拔出");
					setSpeakerMode(true);
				} else {
					Logger.info(tag, "已插入耳机");
					setSpeakerMode(false);
				}
			}
		}
	}

	/**
	 * Enables chat input, send and picture whenever a network is available and disables them
	 * otherwise. It does not look at inCall; sending still checks inCall in onClick and
	 * onEditorAction.
	 */
	class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (NetworkUtil.isAvailable(context)) {
				inputEdit.setEnabled(true);
				sendButton.setEnabled(true);
				pictureButton.setEnabled(true);
			} else {
				inputEdit.setEnabled(false);
				sendButton.setEnabled(false);
				pictureButton.setEnabled(false);
				if (roleId.equals("3") || roleId.equals("2")) {
					Logger.error(tag, "网络不稳定，请检查！");
				}
			}
		}
	}

	/**
	 * Runs on the Timer thread every 3 s. It only posts MSG_SEND_PAGE, removing any unsent one
	 * first so at most one is queued, and the handler sends the page on the main thread.
	 */
	private class PageSwitchTask extends TimerTask {
		public void run() {
			if (inCall && !paused && roleId.equals("3")) {
				handler.removeMessages(MSG_SEND_PAGE);
				handler.sendEmptyMessage(MSG_SEND_PAGE);
			}
		}
	}

	/**
	 * Static class with a weak reference, so pending messages do not hold the activity. Every case
	 * reads the activity again and checks roleId or a flag before acting.
	 */
	private static class RoomHandler extends Handler {
		private final WeakReference<RoomActivity> activity;

		public RoomHandler(RoomActivity roomActivity) {
			activity = new WeakReference<RoomActivity>(roomActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			// The activity has already been collected, so the message is dropped.
			if (activity.get() == null)
				return;

			switch (msg.what) {
			case MSG_BACK:
				activity.get().onBackPressed();
				break;
			case MSG_SEND_PAGE:
				if (activity.get().roleId.equals("3")) {
					activity.get().sendPageChange(activity.get().currentPage);
				}
				break;
			// Carries a failure reason string in obj; only role "2" logs it.
			case 105:
				String errorMsg = (String) msg.obj;
				if (activity.get().roleId.equals("2")) {
					Logger.error("RoomActivity", "SDK连接失败。原因：" + errorMsg);
				}
				break;
			case MSG_UNLOCK_SCROLL:
				if (activity.get().roleId.equals("3")) {
					activity.get().pptPager.setScrollble(true);
				}
				break;
			// Starts the call and joins the group, unless a call has already been answered.
			case 200:
				if (!activity.get().inCall) {
					activity.get().startCall();
					activity.get().joinGroup();
				}
				break;
			// Carries an incoming ECMessage in obj. It is dropped while paused.
			case 201:
				if (!activity.get().paused) {
					ECMessage message = (ECMessage) msg.obj;
					activity.get().handleIncoming(message);
				}
				break;
			// Reloads the member list, unless the mic dialog was opened from that list.
			case 202:
				if (!activity.get().routeToRoom) {
					activity.get().loadMembers();
				}
				break;
			case 205:
				if (activity.get().roleId.equals("2")) {
					Logger.error("RoomActivity", "系统异常！原因：群组被解散");
				}
				break;
			case 206:
				if (activity.get().roleId.equals("2")) {
					Logger.error("RoomActivity", "系统异常！原因：会议被删除");
				}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Leaves in this order: a goodbye text for role "3", ending the call, quitting the group and
	 * logging out. MSG_BACK then calls onBackPressed after 500 ms.
	 */
	private void exitRoom() {
		Logger.info(tag, "准备退出设备、呼叫及群组");
		if (roleId.equals("3")) {
			sendText(PreferenceUtil.getInstance().getString("nickname") + " 退出了");
		}
		releaseCall();
		quitGroup();
		RoomSdkManager.logout();
		if (handler != null) {
			handler.sendEmptyMessageDelayed(MSG_BACK, 500);
		}
	}

	/**
	 * Only works while in the call and online. It passes the conference id, group id, owner and
	 * declare to ManageMemberActivity. group must already be set by the detail fetch in joinGroup.
	 */
	private void openMemberManage() {
		if (inCall && NetworkUtil.isAvailable(activity)) {
			Intent intent = new Intent(activity, ManageMemberActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("confid", room.getConfId());
			bundle.putString("groupId", room.getGroupId());
			bundle.putString("groupOwner", group.getOwner());
			bundle.putString("groupDeclare", group.getDeclare());
			intent.putExtras(bundle);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * "朋友圈" shares with WeChat scene 1 and "微信群" with scene 0; in the WeChat SDK these are the
	 * timeline and a chat session. "QQ好友" shares through QQ.
	 */
	private void showInviteDialog() {
		AlertDialog.Builder builder = new Builder(activity);
		builder.setTitle("温馨提示").setMessage("邀请同学一起听课吧");
		builder.setPositiveButton("朋友圈", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				shareToWeChat(1);
			}
		});
		builder.setNegativeButton("QQ好友", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				shareToQQ();
			}
		});
		builder.setNeutralButton("微信群", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				shareToWeChat(0);
			}
		});
		builder.show();
	}

	/**
	 * Does nothing when the WeChat API object is missing or WeChat is not installed. The
	 * transaction is the current time in milliseconds, which tells requests apart.
	 */
	private void shareToWeChat(int scene) {
		if (MyApplication.getWxApi() != null && MyApplication.getWxApi().isWXAppInstalled()) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.mibevel.PrimaryClassPhone";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = "小学同步课堂正在直播讲座：" + room.getTitle();
			msg.description = room.getTitle();
			Bitmap thumb = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_share_logo);
			msg.setThumbImage(thumb);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = scene;
			MyApplication.getWxApi().sendReq(req);
		}
	}

	/**
	 * No listener is passed to shareToQQ, so the share result is not reported back to this screen.
	 */
	private void shareToQQ() {
		Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", "小学同步课堂正在直播讲座："
				+ room.getTitle());
		params.putString("targetUrl",
				"http://a.app.qq.com/o/simple.jsp?pkgname=com.mibevel.PrimaryClassPhone");
		params.putString("appName", "小学同步课堂");
		tencent.shareToQQ(activity, params, null);
	}

	/**
	 * Handles every click bound in bindListeners. The three tab cases restyle all three tabs, show
	 * one content view and record tabIndex.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			confirmExit();
			break;
		case R.id.head_right:
			// Role "1" gets the invite dialog from the header button; the other roles open member
			// management.
			if (roleId.equals("1")) {
				showInviteDialog();
			} else {
				openMemberManage();
			}
			break;
		case R.id.navigation1Text:
			chatTab.setBackgroundColor(getResources().getColor(
					R.color.navigation_txt_bg_color));
			infoTab.setBackgroundColor(Color.TRANSPARENT);
			memberTab.setBackgroundColor(Color.TRANSPARENT);

			chatTab.setTextColor(getResources().getColor(
					R.color.text_main_color_blue));
			infoTab.setTextColor(getResources().getColor(R.color.lightGrey));
			memberTab.setTextColor(getResources().getColor(R.color.lightGrey));

			chatTab.getPaint().setFakeBoldText(true);
			infoTab.getPaint().setFakeBoldText(false);
			memberTab.getPaint().setFakeBoldText(false);

			chatView.setVisibility(View.VISIBLE);
			infoWebView.setVisibility(View.GONE);
			memberList.setVisibility(View.GONE);
			tabIndex = 1;
			break;
		case R.id.navigation2Text:
			infoTab.setBackgroundColor(getResources().getColor(
					R.color.navigation_txt_bg_color));
			chatTab.setBackgroundColor(Color.TRANSPARENT);
			memberTab.setBackgroundColor(Color.TRANSPARENT);

			infoTab.setTextColor(getResources().getColor(
					R.color.text_main_color_blue));
			chatTab.setTextColor(getResources().getColor(R.color.lightGrey));
			memberTab.setTextColor(getResources().getColor(R.color.lightGrey));

			chatTab.getPaint().setFakeBoldText(false);
			infoTab.getPaint().setFakeBoldText(true);
			memberTab.getPaint().setFakeBoldText(false);

			chatView.setVisibility(View.GONE);
			infoWebView.setVisibility(View.VISIBLE);
			memberList.setVisibility(View.GONE);

			// Settings are applied and the URL is loaded only until the first page finishes. After
			// that, the tab just shows the existing WebView again.
			if (!pageLoaded) {
				WebSettings webSettings = infoWebView.getSettings();
				webSettings.setUseWideViewPort(true);
				webSettings.setLoadWithOverviewMode(true);
				webSettings.setSupportZoom(true);
				webSettings.setAppCacheEnabled(true);
				webSettings.setLoadsImagesAutomatically(true);
				webSettings.setDomStorageEnabled(true);
				webSettings.setDatabaseEnabled(true);
				infoWebView.loadUrl(room.getInfoUrl());
			}

			tabIndex = 2;
			break;
		case R.id.navigation3Text:
			// Roles other than "2" and "3" leave this case without switching tabs.
			if (!roleId.equals("2") && !roleId.equals("3"))
				break;

			memberTab.setBackgroundColor(getResources().getColor(
					R.color.navigation_txt_bg_color));
			infoTab.setBackgroundColor(Color.TRANSPARENT);
			chatTab.setBackgroundColor(Color.TRANSPARENT);

			memberTab.setTextColor(getResources().getColor(
					R.color.text_main_color_blue));
			chatTab.setTextColor(getResources().getColor(R.color.lightGrey));
			infoTab.setTextColor(getResources().getColor(R.color.lightGrey));

			chatTab.getPaint().setFakeBoldText(false);
			infoTab.getPaint().setFakeBoldText(false);
			memberTab.getPaint().setFakeBoldText(true);

			chatView.setVisibility(View.GONE);
			infoWebView.setVisibility(View.GONE);
			memberList.setVisibility(View.VISIBLE);

			// Members are queried again on every visit, so the online marks follow the current
			// onlineAccounts.
			loadMembers();
			tabIndex = 3;
			break;
		case R.id.pictureButton:
			if (inCall) {
				showImageSourceDialog();
			}
			hideEmojiPanel();
			hideKeyboard();
			break;
		case R.id.voiceButton:
			if (inCall) {
				showVoiceRequestDialog();
			}
			hideEmojiPanel();
			hideKeyboard();
			break;
		case R.id.volumeButton:
			if (inCall && roleId.equals("2")) {
				showVolumeDialog();
			}
			hideEmojiPanel();
			hideKeyboard();
			break;
		case R.id.emojiButton:
			if (emojiGrid.getVisibility() == View.GONE) {
				emojiGrid.setVisibility(View.VISIBLE);
				hideKeyboard();
				emojiButton
						.setImageResource(R.drawable.room_chatting_keyboard_btn);
				emojiGrid.refresh();
			} else {
				hideKeyboardForced();
				hideEmojiPanel();
			}
			break;
		case R.id.send_msg_btn:
			if (inCall) {
				String text = inputEdit.getText().toString();
				// Both branches send the same text. sendText drops empty text and any text over 50
				// characters.
				if (roleId.equals("2") || roleId.equals("3")) {
					sendText(text);
				} else {
					sendText(text);
				}
			}
			hideEmojiPanel();
			hideKeyboard();
			break;
		default:
			break;
		}
		// BaseActivity also receives every click after the room handling.
		super.onClick(v);
	}

	/**
	 * Queries the group's members, marks each one whose account is in onlineAccounts with the
	 * remark "online", and rebuilds the adapter. Error code 200 means success; an empty or null
	 * list shows a tip instead.
	 */
	private void loadMembers() {
		RoomSdkManager
				.getGroupManager()
				.queryGroupMembers(room.getGroupId(),
						new OnQueryGroupMembersListener() {
							public void onQueryGroupMembersComplete(
									ECError error, List<ECGroupMember> members) {
								if (error.errorCode == 200) {
									if (null == members || members.size() < 1) {
										TipDialogUtil.show(activity,
												R.drawable.tips_error, "没有成员");
									} else {
										groupMembers = members;
										if (onlineAccounts != null) {
											for (String s : onlineAccounts) {
												for (ECGroupMember gm : groupMembers) {
													if (gm.getVoipAccount()
															.equals(s)) {
														gm.setRemark("online");
													}
												}
											}
										}
										refreshMemberAdapter();
									}
								} else {
									TipDialogUtil.show(activity, R.drawable.tips_error,
											"查询成员失败");
								}
							}
						});
	}

	/**
	 * A new adapter is built each time, so the list shows the current groupMembers and their
	 * remarks.
	 */
	private void refreshMemberAdapter() {
		MemberAdapter adapter = new MemberAdapter(activity, groupMembers);
		memberList.setAdapter(adapter);
	}

	private void hideEmojiPanel() {
		emojiGrid.setVisibility(View.GONE);
		emojiButton
				.setImageResource(R.drawable.room_chatting_emoji_btn);
	}

	/**
	 * Replaces the current selection with the emoji and leaves the other text alone. For example,
	 * "abcd" with 1..3 selected becomes "a", the emoji, then "d".
	 */
	private void insertEmoji(EmojiconEditText editor, String emoji) {
		if ((editor == null) || (emoji == null)) {
			return;
		}
		int index = editor.getSelectionStart();
		int end = editor.getSelectionEnd();

		// A negative selection start means there is no caret, so the emoji goes at the end.
		if (index < 0) {
			editor.append(emoji);
		} else {
			Editable editable = editor.getText();
			// The selection ends can arrive reversed, for example start 3 and end 1, so min and
			// max put them in order before the replace.
			editable.replace(Math.min(index, end), Math.max(index, end), emoji,
					0, emoji.length());
		}
	}

	/**
	 * Debounced by ClickUtil. "音量+" sends a VolumeTask with "true" and "音量-" with "false" for the
	 * conference, each on a request queue created from a random long. Only role "2" actually
	 * sends.
	 */
	private void showVolumeDialog() {
		if (!ClickUtil.isFastClick(this)) {
			new Builder(activity)
					.setTitle("音量操作")
					.setPositiveButton("音量+",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									if (roleId.equals("2")) {
										RequestQueue queue = MyApplication.createRequestOption(String.valueOf(new Random().nextLong()));
										volumeTask = new VolumeTask(queue, room.getConfId(), "true",
												volumeUpCallback);
										BaseApplication.getInstance().addToRequestQueue(volumeTask, tag);
									}
								}
							})
					.setNeutralButton("音量-",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									if (roleId.equals("2")) {
										RequestQueue queue = MyApplication.createRequestOption(String.valueOf(new Random().nextLong()));
										volumeTask = new VolumeTask(queue, room.getConfId(), "false",
												volumeDownCallback);
										BaseApplication.getInstance().addToRequestQueue(volumeTask, tag);
									}
								}
							}).show();
		}
	}

	private void showRecordDialog() {
		if (!ClickUtil.isFastClick(this)) {
			new Builder(activity)
					.setTitle("录音操作")
					.setPositiveButton("开始录音",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									if (roleId.equals("2")) {
										RequestQueue queue = MyApplication.createRequestOption(String.valueOf(new Random().nextLong()));
										startRecordTask = new StartRecordTask(queue,
												room.getConfId(), startRecordCallback);
										BaseApplication.getInstance().addToRequestQueue(startRecordTask, tag);
									}
								}
							})
					.setNeutralButton("停止录音",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									if (roleId.equals("2")) {
										RequestQueue queue = MyApplication.createRequestOption(String.valueOf(new Random().nextLong()));
										stopRecordTask = new StopRecordTask(queue, room.getConfId(),
												stopRecordCallback);
										BaseApplication.getInstance().addToRequestQueue(stopRecordTask, tag);
									}
								}
							}).show();
		}
	}

	/**
	 * The voice request is only a chat text. When roles "2" and "3" tap a received text, the mic
	 * dialog opens for its sender.
	 */
	private void showVoiceRequestDialog() {
		new Builder(activity).setTitle("申请跟老师语音交流？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sendText("我向老师申请语音交流！");
					}
				}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void showImageSourceDialog() {
		new Builder(activity).setTitle("发送图片")
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						takePhoto();
					}
				}).setNeutralButton("相册", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						pickImageFromGallery();
					}
				}).show();
	}

	/**
	 * The pick returns as REQUEST_GALLERY in onActivityResult, which forwards it to
	 * CropImageActivity. A device without a picker only logs the exception.
	 */
	private void pickImageFromGallery() {
		try {
			Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
			pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			pickIntent.putExtra("return-data", false);
			startActivityForResult(pickIntent, CropImageActivity.REQUEST_GALLERY);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The camera writes the full image to classroom/image/temp.jpg through EXTRA_OUTPUT, so
	 * onActivityResult finds the photo through cameraPath rather than through the returned data.
	 * Nothing happens without an SD card.
	 */
	private void takePhoto() {
		if (StorageUtil.hasSdCard()) {
			System.gc();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String storageDir = StorageUtil.getSdCardPath() + File.separator
					+ "classroom/image";
			File cameraImage = new File(storageDir, "temp.jpg");
			Uri cameraURI = Uri.fromFile(cameraImage);
			if (null != cameraURI) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraURI);
			}
			cameraPath = cameraImage.getAbsolutePath();
			intent.putExtra("return-data", false);
			startActivityForResult(intent, CropImageActivity.REQUEST_CAMERA);
		}
	}

	/**
	 * Image path: a gallery or camera result goes to CropImageActivity as REQUEST_CROP. The
	 * cropped file is then copied to classroom/image/<millis>.jpg and sent to the group as an
	 * IMAGE message.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CropImageActivity.REQUEST_GALLERY:
			if (data != null) {
				Uri imageUri = data.getData();
				// A result with neither a Uri nor extras has nothing to crop. Returning here also
				// skips super.onActivityResult.
				if (null == data.getExtras() && imageUri == null) {
					return;
				}
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("type", "gallery");
				intent.putExtra("intent", data);
				startActivityForResult(intent, CropImageActivity.REQUEST_CROP);
				break;
			}
			return;
		case CropImageActivity.REQUEST_CROP:
			// Only a successful crop is used; its "path" extra names the cropped file.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String cameraImagePath = bundle.getString("path");
				if (StringUtil.isNotEmpty(cameraImagePath)) {
					File file = new File(cameraImagePath);
					if (file.exists()) {
						// Each copy is named with the current milliseconds, so repeated sends do
						// not overwrite each other's files.
						String imagePath = StorageUtil.getSdCardPath()
								+ File.separator
								+ "classroom/image"
								+ File.separator
								+ System.currentTimeMillis() + ".jpg";
						FileUtil.copyFile(cameraImagePath, imagePath);

						ECMessage message = ECMessage
								.createECMessage(ECMessage.Type.IMAGE);
						message.setTo(room.getGroupId());
						message.setMsgTime(System.currentTimeMillis());
						// The user data "<nickname>:" has an empty type field, which
						// handleIncoming treats as ordinary chat and getSenderName reads for the
						// name.
						message.setUserData(RoomSdkManager.getUserInfo().getNickName() + ":");
						ECImageMessageBody imgBody = new ECImageMessageBody();
						imgBody.setFileName("image");
						imgBody.setFileExt(FileUtil.getExtension(imagePath));
						imgBody.setLocalUrl(imagePath);
						message.setBody(imgBody);

						appendMessage(message);

						ECChatManager manager = RoomSdkManager.getChatManager();
						if (manager != null) {
							// The buttons stay disabled until the send callback gets a non-null
							// message. Without a chat manager the message is marked FAILED and the
							// buttons are enabled again at once.
							sendButton.setEnabled(false);
							pictureButton.setEnabled(false);
							voiceButton.setEnabled(false);
							manager.sendMessage(message,
									new OnSendMessageListener() {
										public void onSendMessageComplete(
												ECError error,
												ECMessage message) {
											if (null != message) {
												Logger.info(tag, "图片消息发送成功");
												appendMessage(message);
												sendButton.setEnabled(true);
												pictureButton.setEnabled(true);
												voiceButton.setEnabled(true);
											}
										}

										public void onProgress(String msgId,
												int totalByte,
												int progressByte) {
										}
									});
						} else {
							message.setMsgStatus(ECMessage.MessageStatus.FAILED);
							sendButton.setEnabled(true);
							pictureButton.setEnabled(true);
							voiceButton.setEnabled(true);
						}
					}
				}
			}
			break;
		case CropImageActivity.REQUEST_CAMERA:
			// The existence of the temp file decides whether cropping starts; resultCode is not
			// read here.
			if (!StringUtil.isEmpty(cameraPath) && new File(cameraPath).exists()) {
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("path", cameraPath);
				intent.putExtra("type", "camera");
				startActivityForResult(intent, CropImageActivity.REQUEST_CROP);
				break;
			}
			return;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Debounced by ClickUtil. Only the positive button leaves the room, through exitRoom.
	 */
	private void confirmExit() {
		if (!ClickUtil.isFastClick(this)) {
			new Builder(this).setTitle("温馨提示").setMessage("您确定退出吗?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							exitRoom();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Reads only the wired headset state. It is used when the call is answered to choose the
	 * earpiece or the loudspeaker.
	 */
	private boolean isHeadsetPlugged() {
		AudioManager audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isWiredHeadsetOn();
	}

	/**
	 * The same receiver is registered twice, once per filter, and a single unregisterReceiver
	 * removes both. The null check stops repeated resumes from adding more registrations.
	 */
	private void registerHeadsetReceiver() {
		if (headsetReceiver == null) {
			headsetReceiver = new HeadsetReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			registerReceiver(headsetReceiver, filter);
			IntentFilter bluetoothFilter = new IntentFilter();
			bluetoothFilter
					.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
			registerReceiver(headsetReceiver, bluetoothFilter);
		}
	}

	private void unregisterHeadsetReceiver() {
		if (headsetReceiver != null) {
			unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
	}

	/**
	 * Needs an initialized SDK. setupVoip runs first to attach the listener and caller info.
	 */
	private void setSpeakerMode(boolean speaker) {
		if (RoomSdkManager.isInitialized()) {
			setupVoip();
			ECVoIPSetupManager voipSetManager = RoomSdkManager.getVoIPSetupManager();
			if (voipSetManager != null) {
				// A return of 0 is treated as success; the result only changes which line is
				// logged.
				if (voipSetManager.enableLoudSpeaker(speaker) == 0) {
					if (speaker) {
						Logger.info(tag, "扬声器模式开启成功");
					} else {
						Logger.info(tag, "听筒模式开启成功");
					}
				} else {
					if (speaker) {
						Logger.info(tag, "扬声器模式开启失败");
					} else {
						Logger.info(tag, "听筒模式开启失败");
					}
				}
			}
		}
	}

	/**
	 * Back opens the exit confirmation. super.onKeyDown is not called for any key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
		}
		return false;
	}

	/**
	 * Tapping a received text opens the mic dialog for its sender, and tapping an image opens
	 * ImagePreviewActivity with the message. chatAdapter.messages is indexed by list position.
	 */
	private OnItemClickListener chatItemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (chatAdapter != null) {
				ECMessage message = chatAdapter.messages.get(position);
				if (null != message) {
					Type type = message.getType();
					if (type.equals(Type.TXT)) {
						if (message.getDirection().equals(Direction.RECEIVE)) {
							// Role "3" skips messages whose getForm is its own account; role "2"
							// accepts any received text.
							if (roleId.equals("3")) {
								if (!message.getForm().equals(
										RoomSdkManager.getUserInfo().getVoipAccount())) {
									onMicRequest(message);
								}
							} else if (roleId.equals("2")) {
								onMicRequest(message);
							}
						}
					} else if (type.equals(Type.IMAGE)) {
						Intent intent = new Intent(activity, ImagePreviewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("msg", message);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			}
		}
	};

	/**
	 * Listens for "com.downloadUpdate" broadcasts. Only the first call registers; later calls keep
	 * the existing receiver, and a failed registration is only logged.
	 */
	private void registerDownloadReceiver() {
		if (downloadReceiver == null) {
			downloadReceiver = new DownloadReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.downloadUpdate");
			try {
				registerReceiver(downloadReceiver, filter);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	private void unregisterNetworkReceiver() {
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
	}

	private void unregisterDownloadReceiver() {
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
	}

	/**
	 * Sets the downloader's target to pptDir/ppt.zip. It is skipped when the book has no download
	 * URL.
	 */
	private void setPptZipInfo() {
		if (book != null && StringUtil.isNotEmpty(book.getDownloadUrl())) {
			book.setFileType(".zip");
			book.setLocalPath(pptDir + File.separator + "ppt.zip");
		}
	}

	/**
	 * Asks the server for the book's slide info. pptInfoCallback chooses between the cached pages
	 * and a new download; pptInfoError shows whatever pages are already in pptDir.
	 */
	private void fetchPptInfo() {
		String bookId = book.getBookId();
		String uid = PreferenceUtil.getInstance().getString("uid");
		String sid = PreferenceUtil.getInstance().getString("sid");
		RequestQueue queue = MyApplication.createRequestOption(String.valueOf(new Random().nextLong()));
		pptInfoTask = new PptInfoTask(queue, uid, sid, bookId, pptInfoError,
				pptInfoCallback);
		MyApplication.getInstance().addToRequestQueue(pptInfoTask, tag);
	}

	/**
	 * Counts every entry in pptDir as a page, so page1.jpg to page12.jpg gives 12. A missing
	 * directory gives 0.
	 */
	private int countLocalPages() {
		File file = new File(pptDir);
		return file.exists() ? file.listFiles().length : 0;
	}

	/**
	 * Page files are numbered from 1, so position 0 loads page1.jpg. A missing file leaves that
	 * view empty.
	 */
	public void loadPageImage(int position) {
		String imagePath = pptDir + "/page" + (position + 1) + ".jpg";
		File file = new File(imagePath);
		if (file.exists()) {
			ImageView imageView = pageViews.get(position);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// BitmapFactory decodes at full size for inSampleSize values of 1 or less. RGB_565
			// uses 2 bytes per pixel instead of 4, and inTempStorage gives the decoder a 60 KB
			// scratch buffer.
			options.inSampleSize = 0;
			options.inTempStorage = new byte[60 * 1024];
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Adds one ImageView per counted page and sets a non-looping adapter. With no pages the
	 * loading view stays up and the adapter is not set.
	 */
	private void showPptPages() {
		if (pageViews == null) {
			pageViews = new ArrayList<ImageView>();
		}
		pageCount = countLocalPages();
		// Role "3" starts the 3 s page broadcast only once pages exist, so pageCount is known
		// before any page number is sent.
		if (pageCount > 0) {
			hidePptLoading();
			for (int i = 0; i < pageCount; i++) {
				ImageView imageView = new ImageView(this);
				pageViews.add(imageView);
			}
			PptPageAdapter pageAdapter = new PptPageAdapter(pageViews, this);
			pageAdapter.setLoop(false);
			pptPager.setAdapter(pageAdapter);
			if (roleId.equals("3")) {
				startPageTimer();
			}
		}
	}

	private void showPptLoading() {
		pptLoadingView.setVisibility(View.VISIBLE);
		pptPager.setVisibility(View.GONE);
	}

	private void hidePptLoading() {
		pptLoadingView.setVisibility(View.GONE);
		pptPager.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		Logger.info(tag, "onPageScrollStateChanged" + state);
		// State 1 is ViewPager's SCROLL_STATE_DRAGGING and 0 is SCROLL_STATE_IDLE; state 2,
		// settling, is not handled here.
		if (state == 1) {
			hideKeyboard();
			hideEmojiPanel();
			scrolling = true;
		}
		// When the pager is idle, the decor view's focus and clicks are restored, since
		// handleIncoming turned them off before a remote page change. The input regains focus if
		// it had it then.
		if (state == 0) {
			scrolling = false;
			activity.getWindow().getDecorView().setFocusable(true);
			activity.getWindow().getDecorView().setClickable(true);
			if (focusedView != null
					&& (focusedView.getId() == R.id.chat_input_et1)) {
				inputEdit.requestFocus();
			}
			// Role "3" is locked out of swiping for 5 s after every settle, and MSG_UNLOCK_SCROLL
			// lifts the lock. Page changes from that role are therefore at least 5 s apart.
			// onResume posts the unlock again after onPause clears the handler.
			if (roleId.equals("3")) {
				pptPager.setScrollble(false);
				handler.sendEmptyMessageDelayed(MSG_UNLOCK_SCROLL, 5000);
			}
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		Logger.info(tag, "onPageScrolled" + arg0);
	}

	@Override
	public void onPageSelected(int arg0) {
		scrolling = false;
		// currentPage is 0-based and is what PageSwitchTask rebroadcasts. The title shows it
		// 1-based: on the first of 12 pages it reads "<title> 1/12". pageCount is never 0 here, because
		// the adapter is only set when pages exist.
		currentPage = arg0 % pageCount;
		if (roleId.equals("3")) {
			titleView.setText(room.getTitle() + " " + (currentPage + 1) + "/" + pageCount);
		}
	}

	/**
	 * Page-sync message to the group. Its body is the 0-based page as text, for example "4" for
	 * the fifth page. No send callback is passed, so it is never added to this device's chat, and
	 * any exception is only logged.
	 */
	private void sendPageChange(int page) {
		Logger.info(tag, "准备发送changePPT消息");
		try {
			ECMessage message = ECMessage.createECMessage(Type.TXT);
			message.setForm(RoomSdkManager.getUserInfo().getVoipAccount());
			message.setMsgTime(System.currentTimeMillis());
			message.setTo(room.getGroupId());
			message.setSessionId(room.getGroupId());
			message.setDirection(Direction.SEND);
			ECTextMessageBody text = new ECTextMessageBody(String.valueOf(page));
			message.setBody(text);
			// The changePPT type in the user data is what separates this message from chat on
			// receiving devices.
			message.setUserData(RoomSdkManager.getUserInfo().getNickName() + ":" + CHANGE_PPT_TYPE);
			RoomSdkManager.getChatManager().sendMessage(message, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only with an initialized SDK, and an empty call number leaves the room. callId records
	 * the call so releaseCall can end it later.
	 */
	private void startCall() {
		Logger.info(tag, "正在向会议" + room.getCallNumber() + "发起呼叫...");
		if (RoomSdkManager.isInitialized()) {
			if (TextUtils.isEmpty(room.getCallNumber())) {
				exitRoom();
			} else {
				setupVoip();
				Intent intent = new Intent(activity, RoomActivity.class);
				PendingIntent pi = PendingIntent.getActivity(activity, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// The PendingIntent points back to this activity, and FLAG_UPDATE_CURRENT reuses
				// any existing PendingIntent while replacing its extras.
				ECInitParams.createParams().setPendingIntent(pi);
				callId = RoomSdkManager.getVoIPCallManager().makeCall(CallType.VOICE,
						room.getCallNumber());
				// An empty id means makeCall did not start a call; it is only logged, and the
				// screen keeps its "connecting" title.
				if (TextUtils.isEmpty(callId)) {
					Logger.error(tag, "呼叫失败, callId=" + callId);
				}
			}
		}
	}

	/**
	 * Registers voipListener for call events and sets this user's account and nickname as the
	 * caller info. It runs before every call, speaker change and release.
	 */
	private void setupVoip() {
		ECVoIPCallManager voIPCallManager = RoomSdkManager.getVoIPCallManager();
		ECVoIPSetupManager voipSetManager = RoomSdkManager.getVoIPSetupManager();
		if (voIPCallManager != null) {
			voIPCallManager.setOnVoIPCallListener(voipListener);
		}
		if (voIPCallManager != null) {
			voipSetManager.setVoIPCallUserInfo(new VoIPCallUserInfo(RoomSdkManager
					.getUserInfo().getVoipAccount(), RoomSdkManager.getUserInfo().getNickName()));
		}
	}

	/**
	 * Shown when the call fails. Its only button leaves the room, and the isShowing check keeps it
	 * to one dialog at a time.
	 */
	private void showCallFailed() {
		if (!ClickUtil.isFastClick(this)) {
			if (permissionDialog == null || !permissionDialog.isShowing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("温馨提示")
						.setMessage("无法进入，请关闭重试")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										exitRoom();
									}
								});
				permissionDialog = builder.show();
			}
		}
	}

	/**
	 * Requires an initialized SDK and a non-empty callId.
	 */
	private void releaseCall() {
		if (RoomSdkManager.isInitialized()) {
			setupVoip();
			if (StringUtil.isNotEmpty(callId)) {
				ECVoIPCallManager voIPCallManager = RoomSdkManager.getVoIPCallManager();
				if (voIPCallManager != null) {
					// The listener is removed before the release, so the release produces no
					// further call events in this activity.
					voIPCallManager.setOnVoIPCallListener(null);
					voIPCallManager.releaseCall(callId);
				}
			}
		}
	}

	/**
	 * Joins the chat group. On success role "3" announces itself, and if the screen is still
	 * active the inputs are enabled and the group detail is fetched. Any other error code disables
	 * the inputs.
	 */
	private void joinGroup() {
		if (RoomSdkManager.isInitialized()) {
			final String groupId = room.getGroupId();
			Logger.info(tag, "正在加入群组" + groupId);
			final ECGroupManager groupManager = RoomSdkManager.getGroupManager();
			groupManager.joinGroup(groupId, "免费进入直播课",
					new OnJoinGroupListener() {
						@Override
						public void onJoinGroupComplete(ECError error,
								String groupId) {
							// 590017: already a member of the group
							if (200 == error.errorCode
									|| 590017 == error.errorCode) {
								Logger.info(tag, "加入群组成功");

								if (roleId.equals("3")) {
									String nickname = PreferenceUtil.getInstance().getString(
											"nickname");
									sendText(nickname + "进来了，大家好！");
								}

								if (!paused && inputEdit != null) {
									sendButton.setEnabled(true);
									inputEdit.setEnabled(true);
									pictureButton.setEnabled(true);

									groupManager.getGroupDetail(groupId,
											new OnGetGroupDetailListener() {
												@Override
												public void onGetGroupDetailComplete(
														ECError error,
														ECGroup group) {
													// group is read later by openMemberManage,
													// onMicRequest and memberClickListener for the owner
													// checks.
													if (group != null) {
														RoomActivity.this.group = group;
														initChatAdapter();
													}
												}
											});
								}
							} else {
								Logger.error(tag, "申请加入群组失败, errorCode="
										+ error.errorCode);
								sendButton.setEnabled(false);
								inputEdit.setEnabled(false);
								pictureButton.setEnabled(false);
							}
						}
					});
		}
	}

	/**
	 * The adapter is created only once. Messages that arrive before it exists are dropped by
	 * appendMessage.
	 */
	private void initChatAdapter() {
		if (!paused && chatAdapter == null) {
			chatAdapter = new ChatAdapter(this);
			chatList.setAdapter(chatAdapter);
		}
	}

	/**
	 * The quit result is only logged; exitRoom does not wait for it.
	 */
	private void quitGroup() {
		if (RoomSdkManager.isInitialized()) {
			String groupId = room.getGroupId();
			RoomSdkManager.getGroupManager().quitGroup(groupId,
					new ECGroupManager.OnQuitGroupListener() {
						@Override
						public void onQuitGroupComplete(ECError error,
								String groupId) {
							if (error.errorCode == 200) {
								Logger.info(tag, "退出群组成功");
							} else {
								Logger.error(tag, "退出群组失败, errorCode="
										+ error.errorCode);
							}
						}
					});
		}
	}

	/**
	 * Messages without user data are dropped, so they are neither shown nor treated as page
	 * changes.
	 */
	private void handleIncoming(ECMessage message) {
		String userData = message.getUserData();
		if (StringUtil.isEmpty(userData)) {
			return;
		}

		// For "nick:changePPT" the type is changePPT. For "nick:" the trailing empty field is
		// removed by split, leaving one element, so the type is "".
		String[] userData2 = userData.split(":");
		String type = userData2.length > 1 ? userData2[1] : "";
		if (type.equals(CHANGE_PPT_TYPE)) {
			try {
				Logger.debug(tag, "收到PPT页码消息");
				// Role "3" sends the pages and ignores their echo, and a drag in progress wins
				// over a remote change.
				if (!roleId.equals("3") && !scrolling) {
					ECTextMessageBody text = (ECTextMessageBody) message
							.getBody();
					final int position = Integer.parseInt(text.getMessage());

					// Pages out of range, for example 12 when pageCount is 12, and the page
					// already shown are ignored. Focus and clicks are switched off for the
					// programmatic move and restored when the pager goes idle.
					if (pptPager != null && pageCount > position
							&& position != currentPage) {
						focusedView = getCurrentFocus();
						activity.getWindow().getDecorView().clearFocus();
						activity.getWindow().getDecorView().setFocusable(false);
						activity.getWindow().getDecorView().setClickable(false);
						pptPager.setCurrentItem(position);
					}
				}
			} catch (Exception e) {
				// A body that is not an integer lands here and is only logged.
				e.printStackTrace();
			}
		} else {
			Logger.debug(tag, "收到新消息");
			appendMessage(message);
		}
	}

	/**
	 * Only text and image messages are shown, and only once the adapter exists and the screen is
	 * not paused.
	 */
	private void appendMessage(ECMessage message) {
		if (message != null) {
			if (message.getType() == Type.TXT || message.getType() == Type.IMAGE) {
				if (chatAdapter != null && !paused) {
					chatAdapter.addMessage(message);
					chatAdapter.notifyDataSetChanged();
					// The list is scrolled after a 500 ms delay rather than right after
					// notifyDataSetChanged.
					chatList.postDelayed(new Runnable() {
						@Override
						public void run() {
							chatList.setSelection(chatList.getBottom());
						}
					}, 500);
				}
			}
		}
	}

	/**
	 * Sends a plain chat text to the group. The input is cleared and the buttons enabled again
	 * only when the send callback gets a non-null message.
	 */
	private void sendText(String text) {
		if (!StringUtil.isEmpty(text)) {
			// Text over 50 characters is dropped without notice; a 51-character line is neither
			// sent nor cleared from the input.
			if (text.length() <= 50) {
				ECMessage message = ECMessage.createECMessage(Type.TXT);
				message.setForm(RoomSdkManager.getUserInfo().getVoipAccount());
				message.setMsgTime(System.currentTimeMillis());
				message.setTo(room.getGroupId());
				message.setSessionId(room.getGroupId());
				message.setDirection(Direction.SEND);
				// The empty type after the colon marks this message as ordinary chat for
				// handleIncoming.
				message.setUserData(RoomSdkManager.getUserInfo().getNickName() + ":");
				ECTextMessageBody textMessage = new ECTextMessageBody(text);
				message.setBody(textMessage);
				ECChatManager manager = RoomSdkManager.getChatManager();
				if (manager != null) {
					sendButton.setEnabled(false);
					pictureButton.setEnabled(false);
					voiceButton.setEnabled(false);
					manager.sendMessage(message, new OnSendMessageListener() {
						@Override
						public void onSendMessageComplete(ECError error,
								ECMessage message) {
							if (message != null) {
								Logger.info(tag, "文本消息发送成功");
								appendMessage(message);
								inputEdit.clearComposingText();
								inputEdit.setText("");
								sendButton.setEnabled(true);
								pictureButton.setEnabled(true);
								voiceButton.setEnabled(true);
							}
						}

						@Override
						public void onProgress(String msgId, int totalByte,
								int progressByte) {
						}
					});
				} else {
					message.setMsgStatus(ECMessage.MessageStatus.FAILED);
					sendButton.setEnabled(true);
					pictureButton.setEnabled(true);
					voiceButton.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Handles download broadcasts whose bookID matches this book. Command 1 finishes the download,
	 * 2 reports progress in percent and 6 reports failure; other commands are ignored.
	 */
	public class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				int cmd = intent.getIntExtra("cmd", 0);
				String bookId = intent.getStringExtra("bookID");
				int percent = intent.getIntExtra("percent", 0);
				if (StringUtil.isNotEmpty(bookId) && bookId.equals(book.getBookId())) {
					switch (cmd) {
					case 1:
						Logger.info(tag, "下载完成");
						// Storing the URL under "roomPPTUrlUpdate" plus the book id lets the next
						// visit skip the download when the server returns the same URL.
						PreferenceUtil.getInstance().putString(
								"roomPPTUrlUpdate" + book.getBookId(), downloadUrl);
						downloading = false;
						book.setDownloadState(1);
						hidePptLoading();
						unregisterDownloadReceiver();
						// The unpacked zip goes, so only the pages are counted.
						FileUtil.deleteFile(pptDir + File.separator + "ppt.zip");
						showPptPages();
						if (pptDownloader != null) {
							pptDownloader.release();
						}
						pptDownloader = null;
						break;
					case 2:
						downloading = true;
						book.setPercent(percent);
						book.setDownloadState(2);
						// Only 1 to 99 updates the label, so 0 and 100 leave the previous text.
						if (percent > 0 && percent < 100) {
							pptDownloadText.setText("正在下载PPT " + percent + "%...");
						}
						break;
					case 6:
						Logger.error(tag, "下载失败");
						downloading = false;
						// A failure pauses the book's download and turns the label into a retry
						// button. retryClickListener fetches the info again only when no local
						// pages exist.
						pptDownloader.pauseDownload(book);
						book.setDownloadState(4);
						pptDownloadText.setText("PPT下载失败，点击重试");
						pptDownloadText.setOnClickListener(retryClickListener);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Grants or revokes the mic for selectedAccount. joinMicCallback and leaveMicCallback use
	 * selectedAccount, selectedName and selectedMember as they stood when the request was sent.
	 */
	private void showMicDialog() {
		if (!ClickUtil.isFastClick(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("对" + selectedAccount + "的语音操作");
			builder.setPositiveButton("上麦",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Clearing routeToRoom lets handler message 202 reload the member list
							// again.
							routeToRoom = false;
							if (room != null) {
								RequestQueue queue = MyApplication.createRequestOption(String.valueOf(new Random().nextLong()));
								joinMicTask = new GrantMicRequest(queue, room.getConfId(),
										selectedAccount, joinMicError,
										forSelected(joinMicCallback));
								BaseApplication.getInstance().addToRequestQueue(joinMicTask, tag);
							}
						}
					});
			builder.setNeutralButton("下麦",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							routeToRoom = false;
							if (room != null) {
								RequestQueue queue = MyApplication.createRequestOption(String.valueOf(new Random().nextLong()));
								leaveMicTask = new LeaveMicTask(queue, room.getConfId(),
										selectedAccount,
										leaveMicError, forSelected(leaveMicCallback));
								BaseApplication.getInstance().addToRequestQueue(leaveMicTask, tag);
							}
						}
					});
			builder.show();
		}
	}

	/**
	 * Runs listener with selectedAccount, selectedName and selectedMember set back to their
	 * values at this call.
	 */
	private Response.Listener<JSONObject> forSelected(final Response.Listener<JSONObject> listener) {
		final String account = selectedAccount;
		final String name = selectedName;
		final ECGroupMember member = selectedMember;
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Example: a request is sent for account A, then account B is selected. When A's
				// response arrives the callback sees A, and B is restored afterwards.
				String currentAccount = selectedAccount;
				String currentName = selectedName;
				ECGroupMember currentMember = selectedMember;
				selectedAccount = account;
				selectedName = name;
				selectedMember = member;
				listener.onResponse(response);
				selectedAccount = currentAccount;
				selectedName = currentName;
				selectedMember = currentMember;
			}
		};
	}

	/**
	 * Takes the first colon-separated field of the user data. An empty name or the literal
	 * "(null)" becomes "匿名", and "nick:" gives "nick".
	 */
	private String getSenderName(ECMessage message) {
		String name = "";
		String userData = message.getUserData();
		String[] data = userData.split(":");
		if (data.length > 0) {
			name = data[0];
			if (StringUtil.isEmpty(name) || name.equals("(null)")) {
				name = "匿名";
			}
		}
		return name;
	}

	/**
	 * Ignored for role "1" and for messages from the group owner. It needs group, which is set by
	 * the detail fetch in joinGroup.
	 */
	public void onMicRequest(ECMessage message) {
		if (message != null && (roleId.equals("3") || roleId.equals("2"))
				&& !group.getOwner().equals(message.getForm())) {
			selectedAccount = message.getForm();
			selectedName = getSenderName(message);
			showMicDialog();
		}
	}

	/**
	 * Timer.cancel ends the timer's thread, so the timer is set to null and startPageTimer has to
	 * build a new one.
	 */
	private void stopTimers() {
		if (pageSwitchTask != null) {
			pageSwitchTask.cancel();
			pageSwitchTask = null;
		}
		if (timer != null) {
			timer.purge();
			timer.cancel();
			timer = null;
		}

	}

	/**
	 * The first run is 3 s after start and then every 3 s. The null checks stop a second call from
	 * scheduling a second task.
	 */
	private void startPageTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		if (pageSwitchTask == null) {
			pageSwitchTask = new PageSwitchTask();
			Logger.info(tag, "已初始化计时器");
			timer.schedule(pageSwitchTask, 3000, 3000);
		}
	}

	/**
	 * Done or Enter sends the input while in the call, closes the emoji panel and hides the
	 * keyboard. Returning true reports the action as handled.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_DONE
				|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			if (inCall) {
				String text = inputEdit.getText().toString();
				if (roleId.equals("2") || roleId.equals("3")) {
					sendText(text);
				} else {
					sendText(text);
				}
			}
			hideEmojiPanel();
			hideKeyboard();
			handled = true;
		}
		return handled;
	}

	/**
	 * Picking any member except the group owner opens the mic dialog for that member. routeToRoom
	 * is set so that handler message 202 does not rebuild the list meanwhile.
	 */
	private OnItemClickListener memberClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (groupMembers != null) {
				selectedMember = groupMembers.get(position);
				if (selectedMember != null && group != null) {
					if (!group.getOwner().equals(
							selectedMember.getVoipAccount())) {
						selectedAccount = selectedMember.getVoipAccount();
						selectedName = selectedMember.getDisplayName();
						routeToRoom = true;
						showMicDialog();
					}
				}
			}
		}
	};

	private OnTouchListener inputTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideEmojiPanel();
			// Returning false leaves the touch to the EditText, so the caret and keyboard still
			// respond.
			return false;
		}
	};

	private EmojiGrid.OnEmojiClickListener emojiClickListener = new EmojiGrid.OnEmojiClickListener() {
		@Override
		public void onEmojiClick(int position, String content) {
			insertEmoji(inputEdit, content);
		}

		// The delete key clears the whole input rather than one character.
		@Override
		public void onDeleteClick() {
			inputEdit.setText("");
		}
	};

	private Response.Listener<JSONObject> startRecordCallback = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			hideLoading();
			if (response != null) {
				int code = response.optInt("code");
				if (code == 200) {
					TipDialogUtil.show(activity, R.drawable.tips_success,
							"开启录音成功");
				} else {
					TipDialogUtil.show(activity, R.drawable.tips_error,
							"开启录音失败，请重试");
				}
			} else {
				TipDialogUtil.show(activity, R.drawable.tips_error, "开启录音失败，请重试");
			}
		}
	};

	private Response.Listener<JSONObject> stopRecordCallback = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			hideLoading();
			if (response != null) {
				int code = response.optInt("code");
				if (code == 200) {
					TipDialogUtil.show(activity, R.drawable.tips_success,
							"停止录音成功");
				} else {
					TipDialogUtil.show(activity, R.drawable.tips_error,
							"停止录音失败，请重试");
				}
			} else {
				TipDialogUtil.show(activity, R.drawable.tips_error, "停止录音失败，请重试");
			}
		}
	};

	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_NULL
					|| actionId == EditorInfo.IME_ACTION_SEND) {
				sendButton.performClick();
				handled = true;
			}
			return handled;
		}
	};

	/**
	 * Any code other than 200, or no response at all, shows the failure tip; success is silent.
	 */
	private Response.Listener<JSONObject> volumeUpCallback = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			volumeButton.setEnabled(true);
			if (response != null) {
				int code = response.optInt("code");
				if (code != 200) {
					TipDialogUtil.show(activity, R.drawable.tips_error,
							"增大音量失败，请重试");
				}
			} else {
				TipDialogUtil.show(activity, R.drawable.tips_error, "增大音量失败，请重试");
			}
		}
	};

	/**
	 * Same handling as volumeUpCallback, with the "decrease" tip text.
	 */
	private Response.Listener<JSONObject> volumeDownCallback = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			volumeButton.setEnabled(true);
			if (response != null) {
				int code = response.optInt("code");
				if (code != 200) {
					TipDialogUtil.show(activity, R.drawable.tips_error,
							"减小音量失败，请重试");
				}
			} else {
				TipDialogUtil.show(activity, R.drawable.tips_error, "减小音量失败，请重试");
			}
		}
	};

	/**
	 * Runs through forSelected, so selectedAccount and selectedMember belong to the request. On
	 * code 200 the account leaves onlineAccounts, and the row is marked offline only while the
	 * member tab is showing; other codes are silent.
	 */
	private Response.Listener<JSONObject> leaveMicCallback = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if (response != null) {
				int code = response.optInt("code");
				if (code == 200) {
					removeOnlineAccount(selectedAccount);
					if (tabIndex == 3) {
						selectedMember.setRemark("offline");
						refreshMemberAdapter();
					}
					TipDialogUtil.show(activity, R.drawable.tips_success,
							"下麦成功");
				}
			}
		}
	};

	/**
	 * Runs through forSelected. On code 200 it adds the account to onlineAccounts, marks the row
	 * online while the member tab is showing, and announces the grant in chat.
	 */
	private Response.Listener<JSONObject> joinMicCallback = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if (response != null) {
				int code = response.optInt("code");
				if (code == 200) {
					addOnlineAccount(selectedAccount);

					if (tabIndex == 3) {
						selectedMember.setRemark("online");
						refreshMemberAdapter();
					}

					// The nickname is used when there is one; otherwise the account is formatted
					// by UserUtil.
					if (StringUtil.isNotEmpty(selectedName)) {
						sendText(selectedName + " " + "可以跟老师语音交流了！");
					} else {
						sendText(UserUtil.formatAccount(selectedAccount) + " "
								+ "可以跟老师语音交流了！");
					}
				}
			}
		}
	};

	private Response.ErrorListener leaveMicError = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TipDialogUtil.show(activity, R.drawable.tips_error, "下麦失败");
		}
	};

	/**
	 * The send button text turns blue while the input holds non-whitespace text and grey
	 * otherwise, so "  " counts as empty.
	 */
	private TextWatcher inputTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (inputEdit.getText().toString().trim().length() > 0) {
				sendButton.setTextColor(getResources().getColor(
						R.color.text_main_color_blue));
			} else {
				sendButton.setTextColor(getResources().getColor(
						R.color.lightGrey));
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (inputEdit.getText().toString().trim().length() > 0) {
				sendButton.setTextColor(getResources().getColor(
						R.color.text_main_color_blue));
			} else {
				sendButton.setTextColor(getResources().getColor(
						R.color.lightGrey));
			}
		}
	};

	/**
	 * Losing focus hides the keyboard, and any focus change closes the emoji panel.
	 */
	private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				hideKeyboard();
				inputEdit.clearFocus();
			}
			hideEmojiPanel();
		}
	};

	private Response.ErrorListener joinMicError = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TipDialogUtil.show(activity, R.drawable.tips_error, "上麦失败");
		}
	};

	/**
	 * Without a server answer, whatever pages are already in pptDir are shown.
	 */
	private Response.ErrorListener pptInfoError = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			showPptPages();
		}
	};

	/**
	 * Handles the server's slide info for this book and chooses between the pages already on the
	 * device and a new download.
	 */
	private Response.Listener<JSONObject> pptInfoCallback = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if (response != null && book != null) {
				int downloadStatus = response.optInt("downloadStatus");

				// Only downloadStatus 1 is handled; any other value leaves the loading view as it
				// is.
				if (downloadStatus == 1) {
					downloadUrl = response.optString("downloadURL");
					String lastUpdate = PreferenceUtil.getInstance().getString(
							"roomPPTUrlUpdate" + book.getBookId());

					// The same URL as the stored one means the local pages are current. On a first
					// visit nothing is stored, so a non-empty URL starts a download.
					if (downloadUrl.equals(lastUpdate)) {
						showPptPages();
					} else {
						if (StringUtil.isNotEmpty(downloadUrl)) {
							// The old pages are removed first, so a previous set cannot mix into
							// the new page count.
							FileUtil.deleteDir(pptDir);
							FileUtil.createDir(pptDir);
							showPptLoading();
							if (pptDownloader == null) {
								pptDownloader = new DownloadController(RoomActivity.this);
							}
							registerDownloadReceiver();
							Logger.info(tag, "下载地址：" + downloadUrl);
							downloading = true;
							book.setDownloadUrl(downloadUrl);
							setPptZipInfo();
							pptDownloader.startDownload(book);
						} else {
							showPptPages();
						}
					}
				}
			}
		}
	};

	/**
	 * Refetches the info only when no download is running and pptDir has no entries.
	 */
	private View.OnClickListener retryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!downloading && countLocalPages() < 1) {
				fetchPptInfo();
			}
		}
	};

	/**
	 * Call events drive the title and the inCall flag. The other callbacks are left empty.
	 */
	private ECVoIPCallManager.OnVoIPListener voipListener = new OnVoIPListener() {
		@Override
		public void onVideoRatioChanged(VideoRatio videoratio) {
		}

		@Override
		public void onMediaDestinationChanged(VoipMediaChangedInfo mediainfo) {
		}

		@Override
		public void onSwitchCallMediaTypeRequest(String callid, CallType calltype) {
		}

		@Override
		public void onSwitchCallMediaTypeResponse(String callid,
				CallType calltype) {
		}

		@Override
		public void onDtmfReceived(String callid, char dtmf) {
		}

		// The null check comes before the paused check, so a null call is logged even while
		// paused.
		@Override
		public void onCallEvents(VoIPCall voipCall) {
			if (voipCall == null) {
				Logger.error(tag, "呼叫事件错误，voipCall null");
				return;
			}
			if (paused) {
				return;
			}
			RoomActivity.this.voipCall = voipCall;
			ECCallState callState = RoomActivity.this.voipCall.callState;
			int reason = RoomActivity.this.voipCall.reason;

			// Only role "2" logs reasons other than 200.
			if (roleId.equals("2") && reason != 200) {
					Logger.error(tag, "呼叫失败原因：" + reason + "，呼叫状态：" + callState);
			}

			Logger.info(tag, "呼叫状态" + callState);
			switch (callState) {
			case ECCALL_PROCEEDING:
				Logger.info(tag, "正在连接服务器处理呼叫");
				titleView.setText("正在连接...");
				break;
			case ECCALL_ALERTING:
				Logger.info(tag, "正在振铃");
				titleView.setText("正在进入...");
				break;
			// Answering is the only place inCall becomes true, and it enables the picture and
			// voice buttons.
			case ECCALL_ANSWERED:
				inCall = true;
				pictureButton.setEnabled(true);
				voiceButton.setEnabled(true);
				Logger.info(tag, "呼叫成功，进入直播");
				titleView.setText(room.getTitle());
				// The audio route follows the wired headset state at answer time, and
				// HeadsetReceiver keeps it updated afterwards.
				if (isHeadsetPlugged()) {
					setSpeakerMode(false);
				} else {
					setSpeakerMode(true);
				}
				break;
			case ECCALL_FAILED:
				Logger.info(tag, "呼叫失败");
				titleView.setText("连接失败");
				inCall = false;
				showCallFailed();
				break;
			// A released call stops the page broadcast timer.
			case ECCALL_RELEASED:
				Logger.info(tag, "通话释放");
				inCall = false;
				stopTimers();
				break;
			default:
				break;
			}
		}
	};
}
