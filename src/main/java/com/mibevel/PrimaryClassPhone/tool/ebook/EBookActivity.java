/*
 * Plays the audio chapters of one e-book, whose folder and title arrive as intent extras. A worker
 * thread fetches and parses the chapter list, then posts to a handler that holds the activity
 * weakly. The handler either reopens the chapter saved in preferences or shows the contents list.
 * A chapter plays from a local mp3 on external storage, is downloaded behind a progress dialog
 * when that file is missing, and is streamed over HTTP when storage is unavailable. The flags
 * prepared, playing, seeking and paused are shared by UI callbacks, the timer thread and the
 * handler, and they decide which player calls are made.
 */
package com.mibevel.PrimaryClassPhone.tool.ebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.base.BaseActivity;
import com.base.PreferenceUtil;
import com.f.FileUtil;
import com.f.StorageUtil;
import com.f.StringUtil;
import com.f.c.Logger;
import com.mibevel.PrimaryClassPhone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.view.TipDialogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 电子书播放界面
 */
public class EBookActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Codes posted by the worker threads and the progress timer so that the handler applies them
	 * on the main thread; only their distinctness matters.
	 */
	private static final int MSG_LOAD_FAILED = 101;
	private static final int MSG_DOWNLOAD_START = 106;// 下载开始
	private static final int MSG_DOWNLOAD_PROGRESS = 107;// 下载进度
	private static final int MSG_DOWNLOAD_ERROR = 117;// 下载失败
	private static final int MSG_LIST_LOADED = 109;// 书本列表
	private static final int MSG_DOWNLOAD_DONE = 209; // 下载完成
	private static final int MSG_PROGRESS_TICK = 4096; // 更新进度

	/**
	 * Folder name from the "mulu" extra; it builds the remote list, audio and cover paths, the
	 * local storage folder and the preference key for the last chapter.
	 */
	private String bookFolder;// 书籍文件夹
	private String bookTitle;// 书籍标题

	private ImageView previousButton;
	private ImageView playButton;
	private ImageView nextButton;

	private DevicePolicyManager devicePolicyManager;
	private ComponentName adminComponent;

	/**
	 * The timer runs ProgressTimerTask once per second on its own thread; stopTimers discards
	 * both, and startProgressTimer recreates them.
	 */
	private Timer progressTimer;
	private TimerTask progressTask;

	/**
	 * Counts timer ticks since a timed stop was chosen; it is compared against
	 * sleepTimeoutSeconds.
	 */
	private int sleepElapsedSeconds;
	private ProgressDialog downloadDialog; // 下载对话框

	/**
	 * Written by the download thread and read by the handler to drive the dialog; the progress is
	 * in bytes once MSG_DOWNLOAD_START sets the dialog max.
	 */
	private int totalBytes; // 总大小
	private int downloadedBytes; // 下载完成的大小

	/**
	 * Zero-based index into books; the chapter title shows it plus one.
	 */
	private int currentIndex; // 当前第几章
	private List<Book> books;
	private Book currentBook; // 当前所播放的music
	private TextView headTitleView; // 顶部title

	private ImageView backButton;
	private TextView chapterTitleView; // 当前所播放的标题栏
	private ImageView contentsButton, clockButton;
	private ImageView bookImageView; // 书籍封面图

	private MediaPlayer mediaPlayer;
	private ListView contentsListView;
	private ContentsAdapter contentsAdapter;

	/**
	 * True while the contents list, rather than the cover, is the view that toggleContents treats
	 * as shown.
	 */
	private boolean showingContents;
	/**
	 * Set from onPause until onResume; while it is set, dialogs, button icons and progress updates
	 * are skipped.
	 */
	private boolean paused;
	private boolean sleepTimerEnabled;
	/**
	 * Set by the "播完该节" choice; onCompletion then stops instead of moving on. resetPlaybackState
	 * clears it.
	 */
	private boolean stopAfterChapter;

	private int sleepTimeoutSeconds;
	private SeekBar seekBar;

	/**
	 * Acquired in onResume and released in onPause, so the screen stays on only while this screen
	 * is in front.
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * prepared is true from onPrepared until completion, error, reset or a timed stop. playing is
	 * true only while the player is started. seeking runs from touch start until onSeekComplete
	 * and suppresses progress ticks, so the thumb is not pulled back mid-drag.
	 */
	private boolean prepared = false;
	private boolean playing = false;
	private boolean seeking = false;

	/**
	 * Created on the main thread with the no-argument constructor, so every message from worker
	 * threads is handled on the main looper.
	 */
	private final Handler handler = new EBookHandler(this);

	/*
	 * 拖动进度条
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		// The bar max is the duration in milliseconds, so the thumb position is passed straight to
		// seekTo; before preparation the drag is ignored.
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (prepared) {
				mediaPlayer.seekTo(seekBar.getProgress());
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			seeking = true;
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		}
	};

	/*
	 * 目录项点击事件
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A status "0" chapter only shows the "暂未开通" tip. Any other status stops the current
			// audio, clears the flags, moves the index, refreshes the highlight and loads the
			// chapter.
			Book book = books.get(position);
			if (book != null) {
				if (book.getStatus().equals("0")) {
					TipDialogUtil.show(context, R.drawable.tips_warning, "暂未开通");
				} else {

					// pausePlayback must run before resetPlaybackState, because it pauses only
					// while prepared and playing are still true.
					pausePlayback();
					resetPlaybackState();
					currentIndex = position;

					showContents();
					loadCurrentBook();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Without extras, bookFolder and bookTitle stay null and end up in every path and in the
		// header.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			bookFolder = bundle.getString("mulu");

			bookTitle = bundle.getString("title");

		}

		super.onCreate(savedInstanceState);

	}

	@Override
	protected void initVariables() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen and CPU on while held.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

		currentIndex = 0;
		paused = false;

	}

	private void initMediaPlayer() {
		// The player is created once, with this activity registered for all four callbacks.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();

			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
		}

		// This timer is replaced by startProgressTimer whenever stopTimers has discarded it.
		if (progressTimer == null) {

			progressTimer = new Timer();
		}
	}

	@Override
	protected void findViews() {
		backButton = (ImageView) findViewById(R.id.head_left);
		headTitleView = (TextView) findViewById(R.id.head_title);

		contentsButton = (ImageView) findViewById(R.id.contentsButton);

		clockButton = (ImageView) findViewById(R.id.clockButton);
		previousButton = (ImageView) findViewById(R.id.previousButton);
		playButton = (ImageView) findViewById(R.id.playButton);
		nextButton = (ImageView) findViewById(R.id.nextButton);

		chapterTitleView = (TextView) findViewById(R.id.titleTextView);
		bookImageView = (ImageView) findViewById(R.id.bookImage);
		contentsListView = (ListView) findViewById(R.id.listView);
		seekBar = (SeekBar) findViewById(R.id.trackSeekBar);

	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.book_activity);

	}

	@Override
	protected void setListeners() {
		backButton.setOnClickListener(this);
		contentsButton.setOnClickListener(this);
		clockButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		contentsListView.setOnItemClickListener(itemClickListener);
		seekBar.setOnSeekBarChangeListener(seekBarListener);

	}

	/*
	 * 加载目录XML
	 */
	private void loadBookList() {
		// The network read runs off the main thread. A non-200 response, any exception or an empty
		// list all fall through to MSG_LOAD_FAILED, which closes the screen.
		new Thread(new Runnable() {
			public void run() {

				HttpURLConnection conn = null;
				try {
					String bookPath = "http://d.studyapp.example/ebook/" + bookFolder + "/books.xml";
					URL url = new URL(bookPath);

					conn = (HttpURLConnection) url.openConnection();
					// Connecting and reading each give up after five seconds, and the exception
					// leads to the failure message.
					conn.setConnectTimeout(5 * 1000);
					conn.setReadTimeout(5 * 1000);
					conn.setRequestMethod("GET");

					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

						InputStream inStream = conn.getInputStream();
						List<Book> books;
						try {
							books = BookXmlParser.parse(inStream);
						} finally {
							inStream.close();
						}

						if (books.size() > 0) {
							// The field is assigned before the message is sent, so the handler
							// sees the list when it processes MSG_LIST_LOADED.
							EBookActivity.this.books = books;

							sendWhat(MSG_LIST_LOADED);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}

				sendWhat(MSG_LOAD_FAILED);

			}
		}).start();
	}

	/*
	 * 下载提示
	 */
	private void showDownloadDialog() {
		// No dialog is shown while paused. The dialog is built once and reused; its max of 100 is
		// replaced by the byte total on MSG_DOWNLOAD_START.
		if (paused) {
			return;
		}

		if (downloadDialog == null) {

			downloadDialog = new ProgressDialog(this);

			downloadDialog.setTitle("温馨提示");
			downloadDialog.setMessage("正在下载，请稍等...");
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadDialog.setMax(100);
			downloadDialog.setProgress(0);
			// The user cannot dismiss it; only the handler closes it, on completion, on error or
			// when the byte count reaches the total.
			downloadDialog.setCancelable(false);

		}

		if (downloadDialog != null) {
			if (!downloadDialog.isShowing()) {

				downloadDialog.show();
			}
		}

	}

	private void downloadAudio() {

		// Returns without any message when storage is unavailable or no chapter is selected.
		if (!StorageUtil.isSdcardAvailable()) {

			return;
		}
		if (currentBook == null) {

			return;
		}

		if (!paused) {

			showDownloadDialog();
		}

		new Thread(new Runnable() {
			public void run() {
				// Same local layout that startPlayback checks: storage root, then studyapp/ebook,
				// the folder and fileName plus ".mp3".
				String dirPath = StorageUtil.getSdcardPath() + File.separator + "studyapp/ebook"
						+ File.separator + bookFolder;
				FileUtil.createDirectory(dirPath);

				if (currentBook != null) {
					String savePath = dirPath + File.separator + currentBook.getFileName() + ".mp3";
					File file = new File(savePath);

					// Rejects a file name whose canonical path leaves the book folder, for example
					// one containing "../" segments.
					if (!isInsideFolder(new File(dirPath), file)) {
						sendWhat(MSG_DOWNLOAD_ERROR);
						return;
					}

					// Any existing copy is deleted so that the download writes a fresh file.
					if (file.exists()) {
						file.delete();
					}

					try {
						String bookPath = "http://d.studyapp.example/ebook/" + bookFolder + File.separator
								+ currentBook.getFileName() + ".mp3";
						URL url = new URL(bookPath);

						URLConnection conn = url.openConnection();
						// getContentLength returns -1 when the server sends no length, or when the
						// length does not fit an int. Progress cannot be computed then, so this is
						// treated as an error.
						totalBytes = conn.getContentLength();
						System.out.println("长度 :" + totalBytes);
						InputStream inputStream = conn.getInputStream();

						if (totalBytes <= 0) {
							Logger.info(tag, "无法获知文件大小");
							if (inputStream != null) {
								inputStream.close();
							}
							sendWhat(MSG_DOWNLOAD_ERROR);

						} else if (inputStream != null) {
							// Each 1024-byte read adds to downloadedBytes and posts a progress
							// message; a 10,240-byte file posts ten of them.
							downloadedBytes = 0;
							sendWhat(MSG_DOWNLOAD_START);

							byte[] buffer = new byte[1024];
							OutputStream oss = null;
							try {
								oss = new FileOutputStream(savePath);
								int oc;
								while ((oc = inputStream.read(buffer)) != -1) {

									oss.write(buffer, 0, oc);
									downloadedBytes += oc;

									sendWhat(MSG_DOWNLOAD_PROGRESS);
								}
							} finally {
								try {
									if (oss != null) {
										oss.close();
									}
								} finally {
									inputStream.close();
								}
							}

							// MSG_DOWNLOAD_DONE makes the handler call startPlayback, which now
							// finds the local file and prepares it.
							if (file.exists()) {
								sendWhat(MSG_DOWNLOAD_DONE);
							}
							return;

						} else {
							Logger.info(tag, "stream is null");

							sendWhat(MSG_DOWNLOAD_ERROR);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A partial file is removed on any exception, so that a later attempt does
						// not play a truncated copy.
						if (file.exists()) {
							file.delete();
						}
						sendWhat(MSG_DOWNLOAD_ERROR);
					}
				}
			}
		}).start();

	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. A separator is
	 * appended to the base: for base /sd/ebook/a, the target /sd/ebook/ab/x.mp3 fails because the
	 * prefix tested is "/sd/ebook/a/".
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Called from worker threads; the message is processed later on the handler's main-thread
	 * looper.
	 */
	private void sendWhat(int what) {
		if (handler != null) {
			Message msg = new Message();
			msg.what = what;
			handler.sendMessage(msg);
		}

	}

	/*
	 * 加载当前的book
	 */
	private void loadCurrentBook() {

		// Returns when the list is missing or the index is out of range, and does not load status
		// "0" chapters.
		if (books == null || currentIndex < 0 || currentIndex >= books.size()) {

			return;
		}

		currentBook = books.get(currentIndex);
		if (currentBook.getStatus().equals("0")) {

			return;
		}

		if (currentBook == null) {
			currentIndex = 0;
			loadCurrentBook();
			return;
		}

		// When playing is false, as after resetPlaybackState, toggleContents shows the list and
		// moves its highlight; loadCover then swaps in the cover for status "1" chapters.
		toggleContents();
		loadCover();

		chapterTitleView.setText((currentIndex + 1) + "." + currentBook.getTitle());
		// Resumes, prepares a local file, downloads or streams, depending on the state.
		startPlayback();
	}

	/*
	 * 加载封面图
	 */
	private void loadCover() {

		// Only status "1" chapters get a cover, and nothing is changed while paused.
		if (currentBook == null || paused) {

			return;
		}

		if (!currentBook.getStatus().equals("1")) {

			return;
		}

		contentsListView.setVisibility(View.GONE);
		bookImageView.setVisibility(View.VISIBLE);

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

		// RGB_565 uses 2 bytes per pixel instead of 4; the image is cached in memory and scaled
		// exactly to the view.
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.cacheInMemory();
		builder.imageScaleType(ImageScaleType.EXACTLY);

		DisplayImageOptions options = builder.build();

		String bookPath = "http://d.studyapp.example/ebook/" + bookFolder + File.separator + currentBook.getFileName()
				+ ".jpg";

		ImageLoader.getInstance().displayImage(bookPath, bookImageView, options);

	}

	/*
	 * 显示或收起目录
	 */
	private void toggleContents() {

		// Does nothing without chapters or while paused. The list is hidden only when it is marked
		// as showing, audio is playing and the chapter status is not "2"; every other case shows
		// the list. A status "2" chapter therefore keeps the list visible.
		if (books == null || books.size() < 1) {

			return;
		}

		if (paused) {

			return;
		}

		boolean needStop = showingContents && playing;
		if (needStop && !currentBook.getStatus().equals("2")) {
			contentsListView.setVisibility(View.GONE);
			bookImageView.setVisibility(View.VISIBLE);
			showingContents = false;
		} else {
			showingContents = true;
			bookImageView.setVisibility(View.GONE);
			contentsListView.setVisibility(View.VISIBLE);
			showContents();
		}

	}

	private void showContents() {
		// The adapter is built once from the current list; later calls only move its highlighted
		// index and redraw.
		if (contentsAdapter == null) {
			contentsAdapter = new ContentsAdapter(this, books, currentIndex);
			contentsListView.setAdapter(contentsAdapter);
		} else {
			contentsAdapter.currentIndex = currentIndex;
			contentsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Linear search by file name. It returns 0 when the list is missing or nothing matches, so an
	 * outdated saved name restarts at the first chapter.
	 */
	private int findBookIndex(String path) {
		if (books != null) {
			int length = books.size();
			for (int i = 0; i < length; i++) {
				Book book = books.get(i);
				if (book.getFileName().equals(path)) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Clears only the flags and leaves the player alone, so callers pause first.
	 */
	private void resetPlaybackState() {
		playing = false;
		prepared = false;
		seeking = false;
		sleepTimerEnabled = false;
		stopAfterChapter = false;
	}

	/*
	 * 记住用户上次阅读的那本电子书．
	 */
	private void saveLastOpened() {

		if (currentBook == null) {

			return;
		}

		// One key per book folder, "<folder>-lastOpenEBook"; MSG_LIST_LOADED reads it back.
		String lastMu = bookFolder + "-lastOpenEBook";
		PreferenceUtil.getInstance().putString(lastMu, currentBook.getFileName());

	}

	/**
	 * A cancelled java.util.Timer cannot be scheduled again, so both references are nulled and
	 * startProgressTimer builds new ones.
	 */
	protected void stopTimers() {

		if (progressTask != null) {
			progressTask.cancel();
			progressTask = null;
		}

		if (progressTimer != null) {
			progressTimer.purge();
			progressTimer.cancel();
			progressTimer = null;
		}

	}

	/*
	 * 释放资源 stop playback and release resources
	 */
	private void releaseAll() {

		// Pauses while the flags are still set, then clears them. Pending handler messages are
		// removed so that none reaches the player after it is released.
		pausePlayback();
		resetPlaybackState();
		currentBook = null;

		stopTimers();

		handler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (books != null) {
			books.clear();
		}

		books = null;
		currentBook = null;

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.head_left:
			onBackPressed();
			break;

		case R.id.contentsButton:

			toggleContents();
			break;

		case R.id.previousButton:

			// At the first chapter, Previous toggles the contents instead; Next does the same at
			// the last chapter.
			if (books != null) {

				if (currentIndex > 0) {
					pausePlayback();
					resetPlaybackState();
					currentIndex--;
					loadCurrentBook();

				} else {

					toggleContents();
				}
			}

			break;

		case R.id.playButton:
			// Any press of Play cancels a pending timed stop.
			sleepTimerEnabled = false;

			if (prepared) {

				if (playing) {
					pausePlayback();

				} else {
					startPlayback();

				}
			} else {
				// When nothing is prepared, the chapter is loaded again; this also retries after a
				// failed download or prepare.
				loadCurrentBook();
			}

			break;

		case R.id.nextButton:

			if (books != null) {

				if ((currentIndex < books.size() - 1)) {

					pausePlayback();
					resetPlaybackState();
					currentIndex++;
					loadCurrentBook();
				} else {

					toggleContents();
				}
			}

			break;

		case R.id.clockButton:

			showSleepDialog();

			break;

		default:
			break;
		}

		super.onClick(view);
	}

	/**
	 * Does nothing unless the player is prepared and playing; the icon is updated only when not
	 * paused.
	 */
	private void pausePlayback() {
		if (prepared && playing) {

			mediaPlayer.pause();
			playing = false;

			if (!paused) {

				playButton.setBackgroundResource(R.drawable.ebook_play_button);
			}
		}
	}

	/**
	 * When prepared, this only resumes. Otherwise it picks a source: a local file uses blocking
	 * prepare(), and a network URL uses prepareAsync(). onPrepared then calls back here with
	 * prepared set, and playback starts.
	 */
	private void startPlayback() {

		if (currentBook == null) {

			return;
		}

		if (currentBook.getStatus().equals("0")) {

			return;
		}

		if (prepared) {
			if (!playing) {
				mediaPlayer.start();
				playing = true;
				playButton.setBackgroundResource(R.drawable.ebook_pause_button);

			}
		} else {
			// If storage is available but the file is missing, the audio is downloaded, and
			// MSG_DOWNLOAD_DONE comes back here. Without storage the chapter is streamed.
			if (StorageUtil.isSdcardAvailable()) { // sd卡可用
				String dirPath = StorageUtil.getSdcardPath() + File.separator + "studyapp/ebook"
						+ File.separator + bookFolder;
				String path = dirPath + File.separator + currentBook.getFileName() + ".mp3";
				File file = new File(path);
				if (isInsideFolder(new File(dirPath), file) && file.exists()) { // 本地存在mp3播放
					Logger.debug(tag, "音频本地地址：" + path);
					try {
						// reset returns the player to idle, so setDataSource is accepted after a
						// previous chapter.
						mediaPlayer.reset();
						mediaPlayer.setDataSource(path);
						mediaPlayer.prepare(); // 进行缓冲

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					downloadAudio(); // 如果本地没有mp3，则下载
				}
			} else {
				String path = "http://d.studyapp.example/ebook/" + bookFolder + File.separator
						+ currentBook.getFileName() + ".mp3";
				Logger.debug(tag, "音频网络地址：" + path);
				try {
					mediaPlayer.reset();
					mediaPlayer.setDataSource(path);
					mediaPlayer.prepareAsync(); // 进行缓冲

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void initData() {

		// Initial view: the list is visible, the cover is hidden and the play icon is shown; the
		// chapter list is then fetched.
		headTitleView.setText(bookTitle);

		playButton.setBackgroundResource(R.drawable.ebook_play_button);

		bookImageView.setVisibility(View.GONE);
		contentsListView.setVisibility(View.VISIBLE);

		initMediaPlayer();

		loadBookList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		releaseAll();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Audio is not paused here; only UI updates stop, and the current chapter is saved for the
		// next visit.
		if (wakeLock != null) {
			wakeLock.release();
		}

		saveLastOpened();

		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (wakeLock != null) {
			wakeLock.acquire();

		}

		// Returning to the screen also cancels a pending timed stop.
		paused = false;
		sleepTimerEnabled = false;
	}

	/**
	 * At most one task is scheduled: the first tick comes after one second, then one every second.
	 */
	protected void startProgressTimer() {

		if (progressTask == null) {

			progressTask = new ProgressTimerTask();

			if (progressTimer == null) {

				progressTimer = new Timer();
			}
			progressTimer.schedule(progressTask, 1000, 1000);

		}
	}

	/**
	 * With stop-after-chapter set, the timers stop and playback ends. Otherwise the next chapter
	 * loads, unless this was the last one.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {

		playing = false;
		prepared = false;

		if (!paused) {

			playButton.setBackgroundResource(R.drawable.ebook_play_button);
		}

		if (stopAfterChapter) {

			stopTimers();

		} else if (books != null && currentIndex < books.size() - 1) {

			currentIndex++;
			loadCurrentBook();
		}

	}

	/**
	 * Returning false makes the player call onCompletion as well, so an error also moves on to the
	 * next chapter.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		prepared = false;
		playing = false;

		if (!paused) {
			playButton.setBackgroundResource(R.drawable.ebook_play_button);

		}

		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// playing is cleared first, so that startPlayback's check passes and it starts the player.
		prepared = true;
		playing = false;

		startPlayback();
		startProgressTimer();

		if (!paused) {

			// Sets the bar max to the duration in milliseconds; progress ticks are clamped to it.
			seekBar.setMax(mp.getDuration());
		}

	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {

		seeking = false;

	}

	/*
	 * 播放定时执行任务：刷新进度并处理定时停止
	 */
	private class ProgressTimerTask extends TimerTask {
		/**
		 * Runs on the timer thread, so every view or player change is posted to the handler.
		 */
		@Override
		public void run() {

			if (!prepared) {
				return;
			}

			if (playing && !seeking && !paused) {
				handler.sendEmptyMessage(MSG_PROGRESS_TICK);

			}

			if (sleepTimerEnabled) {

				sleepElapsedSeconds++;
			}

			// For the 3-minute choice the timeout is 180, so the stop is posted on the 181st
			// counted tick. It is posted again on later ticks until the runnable runs, which is
			// why it rechecks the flag.
			if (sleepTimerEnabled && sleepElapsedSeconds > sleepTimeoutSeconds) {
				handler.post(new Runnable() {
					public void run() {
						if (!sleepTimerEnabled) {
							return;
						}
						sleepTimerEnabled = false;
						pausePlayback();
						playing = false;
						prepared = false;
						stopTimers();
					}
				});
			}

		}
	}

	/**
	 * The positive button stops after 3 minutes, the neutral button after 5, and the negative
	 * button after the current chapter; a timed choice restarts the count at zero.
	 */
	private void showSleepDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("定时停止播放");
		builder.setTitle("伴我入睡");

		builder.setPositiveButton("3分钟后", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sleepTimerEnabled = true;
				sleepTimeoutSeconds = 60 * 3;
				sleepElapsedSeconds = 0;

			}
		});

		builder.setNegativeButton("播完该节", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				stopAfterChapter = true;

			}
		});

		builder.setNeutralButton("5分钟后", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sleepTimerEnabled = true;
				sleepTimeoutSeconds = 60 * 5;
				sleepElapsedSeconds = 0;

			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Locks the screen at once if LockReceiver is an active device admin; otherwise it opens the
	 * system screen that asks for admin rights.
	 */
	private void lockScreen() {

		devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(this, LockReceiver.class);
		if (devicePolicyManager.isAdminActive(adminComponent)) {
			devicePolicyManager.lockNow();

		} else {
			requestDeviceAdmin();
		}
	}

	private void requestDeviceAdmin() {

		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "一键锁屏");
		startActivity(intent);
	}

	/**
	 * Holds the activity weakly so that queued messages do not keep a destroyed screen alive; each
	 * case runs only while the reference is still set.
	 */
	private static class EBookHandler extends Handler {
		private final WeakReference<EBookActivity> activityRef;

		public EBookHandler(EBookActivity activity) {
			activityRef = new WeakReference<EBookActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			System.out.println(msg);
			if (activityRef.get() != null) {
				switch (msg.what) {

				case MSG_LOAD_FAILED:
					activityRef.get().onBackPressed();

					break;

				case MSG_DOWNLOAD_START:
					if (!activityRef.get().paused) {

						if (activityRef.get().downloadDialog != null) {

							// Switches the dialog from percent to bytes, so MSG_DOWNLOAD_PROGRESS
							// can pass the raw downloadedBytes count.
							activityRef.get().downloadDialog.setMax(activityRef.get().totalBytes);
						}

					}
					break;

				case MSG_DOWNLOAD_ERROR:
					if (!activityRef.get().paused) {

						if (activityRef.get().downloadDialog != null) {
							activityRef.get().downloadedBytes = 0;
							activityRef.get().downloadDialog.dismiss();
						}
					}

					break;

				case MSG_DOWNLOAD_PROGRESS:
					if (!activityRef.get().paused) {
						if (activityRef.get().downloadDialog != null) {

							// Once the count reaches the total, the dialog closes on this progress
							// message, before MSG_DOWNLOAD_DONE arrives.
							if (activityRef.get().downloadedBytes >= activityRef.get().totalBytes) {
								activityRef.get().downloadedBytes = 0;
								activityRef.get().downloadDialog.dismiss();

							} else {

								activityRef.get().downloadDialog.setProgress(activityRef.get().downloadedBytes);
							}

						}
					}

					break;
				case MSG_DOWNLOAD_DONE:

					if (!activityRef.get().paused) {

						if (activityRef.get().downloadDialog != null) {
							activityRef.get().downloadedBytes = 0;
							activityRef.get().downloadDialog.dismiss();

						}
					}

					// Runs even while paused, so a download that finishes in the background still
					// starts playback.
					activityRef.get().startPlayback();

					break;
				case MSG_LIST_LOADED:

					// If a saved chapter exists, it is reopened and played; otherwise the first
					// chapter is selected and the contents are shown without playing.
					String lastMu = activityRef.get().bookFolder + "-lastOpenEBook";
					String lastBook = PreferenceUtil.getInstance().getString(lastMu);

					if (!StringUtil.isEmpty(lastBook)) {

						// 播放上次阅读的书
						activityRef.get().currentIndex = activityRef.get().findBookIndex(lastBook);

						activityRef.get().loadCurrentBook();
					} else {
						activityRef.get().currentIndex = 0;
						activityRef.get().currentBook = activityRef.get().books.get(activityRef.get().currentIndex);
						activityRef.get().toggleContents();
					}

					break;
				case MSG_PROGRESS_TICK:

					// The position is in milliseconds and is applied only when it lies within the
					// bar's range.
					int position = activityRef.get().mediaPlayer.getCurrentPosition();

					if (position >= 0 && position <= activityRef.get().seekBar.getMax()) {
						activityRef.get().seekBar.setProgress(position);

					}

					break;
				default:
					break;
				}
			}
		}

	}
}
