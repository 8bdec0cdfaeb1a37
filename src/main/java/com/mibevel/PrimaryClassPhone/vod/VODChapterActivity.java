/*
 * Shows one book's chapters and their videos in an expandable list and starts playback of a tapped
 * video. loadData takes the book from initData and fills the list either from the local ChapterDao
 * and VideoDao tables or, when online and the cached catalog has expired, from a remote fetch that
 * rewrites those tables before the same local load runs. The activity fields chapters and
 * currentChapter are shared with the network callbacks, and the book field is set to null by
 * release. For paid books the last studied position, stored as "group|child", can be offered for
 * resumption once the chapters are loaded.
 */
package com.mibevel.PrimaryClassPhone.vod;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.vod.adapter.ChapterListAdapter;
import com.mibevel.PrimaryClassPhone.vod.player.VideoPlayer;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.StringCallback;
import com.utils.DialogUtils;
import com.utils.NetworkUtils;
import com.utils.StringUtils;
import com.utils.cache.ApiCache;
import com.view.GlobalToast;

import app.remote.VideoListApi;
import app.remote.VideoUrlApi;
import app.book.Book;
import data.UserStudyHistoryDao;
import database.Chapter;
import database.ChapterDao;
import database.Video;
import database.VideoDao;
import database.VideoDownloadDao;
import okhttp3.Call;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VODChapterActivity extends BaseActivity implements View.OnClickListener {

	public static final int REFRESH_LIST = 500;

	private ImageView headLeft;
	private ImageView headRight;
	private TextView headTitle;
	private ExpandableListView chapterListView;
	private ChapterListAdapter chapterAdapter;

	private Book book;
	private List<Chapter> chapters;
	/**
	 * The video most recently tapped in the list; requestUnlock reads its ids and its callback
	 * writes the fetched playback URL into it.
	 */
	private Video currentChapter;
	/**
	 * Together with lastChildIndex, the chapter and video position read from the study history; -1
	 * means there is nothing to resume.
	 */
	private int lastGroupIndex = -1;
	private int lastChildIndex = -1;

	private boolean firstLoad;

	private final Handler handler = new ChapterHandler(this);

	/**
	 * Holds the activity only weakly, so a queued message cannot keep a finished activity alive;
	 * REFRESH_LIST redraws the list.
	 */
	private static class ChapterHandler extends Handler {

		private final WeakReference<VODChapterActivity> activityRef;

		public ChapterHandler(VODChapterActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			// 如果已经退出
			if (activityRef.get() == null) {
				return;
			}

			// 刷新当前列表
			if (msg.what == REFRESH_LIST) {
				activityRef.get().updateAdapter();
			}
		}
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.vod_chapter_activity);
	}

	@Override
	protected void initViews() {
		headLeft = (ImageView) findViewById(R.id.head_left);
		headRight = (ImageView) findViewById(R.id.head_right);
		headTitle = (TextView) findViewById(R.id.head_title);
		chapterListView = (ExpandableListView) findViewById(R.id.chapterListView);
	}

	@Override
	protected void initOther() {
		
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// A restored state takes priority over the intent, so the book survives recreation through
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			this.book = (Book) savedInstanceState.getSerializable("book");
		} else {
			final Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				this.book = (Book) bundle.getSerializable("book");
			}
		}
	}

	@Override
	protected void initListeners() {
		headLeft.setOnClickListener(this);
		headRight.setOnClickListener(this);
		chapterListView.setOnChildClickListener(childClickListener);
	}

	@Override
	protected void loadData() {

		// Without a book there is nothing to list, and every later step reads its id.
		if (this.book == null) {
			this.onBackPressed();
			return;
		}

		headTitle.setText(this.book.getBookName());

		// 是否是在线模式
		if (!NetworkUtils.isNetworkConnected(context)) {

			// 刷新本地数据
			loadChapters();
			updateAdapter();
			// Returning here skips the paid-mode block below, so offline there is no download
			// button and no resume offer.
			return;
		} else {

			// 是否要更新目录
			boolean needUpdate = ApiCache.isExpired(1, "user_video_update" + this.book.getBookId());
			// This key is the same one fetchCatalog saves after a successful download, so each
			// successful fetch restarts the expiry.
			if (needUpdate) {

				// 刷新远程数据
				fetchCatalog();
			} else {

				// 刷新本地数据
				loadChapters();
				updateAdapter();
			}

		}

		// 如果为收费模式, 加载播放历史
		if (this.book.getFreeFlag().equals("n")) {

			// 右上角下载
			headRight.setVisibility(View.VISIBLE);
			headRight.setImageResource(R.drawable.title_btn_download);

			// 上次播放记录
			String langoverStudyInfo = UserStudyHistoryDao.getStudyHistory(this.book.getBookId());
			if (StringUtils.isNotEmpty(langoverStudyInfo)) {
				// The history is split on a literal pipe; "2|3" gives lastGroupIndex 2 and
				// lastChildIndex 3, and a non-numeric part makes parseInt throw.
				String[] info = langoverStudyInfo.split("\\|");
				if (info.length > 1) {

					String groupString = info[0];
					if (StringUtils.isNotEmpty(groupString)) {
						lastGroupIndex = Integer.parseInt(groupString);
					}

					String childString = info[1];
					if (StringUtils.isNotEmpty(childString)) {
						lastChildIndex = Integer.parseInt(childString);
					}

					// If chapters has not been loaded yet, as while a fetch is pending,
					// showResumeDialog returns at its first guard; both fetch callbacks call it
					// again after loading.
					if (lastGroupIndex >= 0 && lastChildIndex >= 0) {
						// 显示恢复对话框
						showResumeDialog();
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		case R.id.head_right:

			// 跳转下载界面
			Intent intent = new Intent(context, VODChapterDownloadActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("book", this.book);
			intent.putExtras(bundle);
			startActivity(intent);

			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("book", this.book);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		release();
	}

	public void release() {
		// 保存最后打开的书
		saveLastOpenBook();
		// Drops pending REFRESH_LIST messages so updateAdapter is not run after teardown.
		handler.removeCallbacksAndMessages(null);
		if (this.chapters != null) {
			this.chapters.clear();
		}
		this.chapters = null;
		// Network callbacks still in flight check book for null before writing to the database.
		this.book = null;
	}

	// 加载本地章节和课程
	private void loadChapters() {
		// Each loaded video is also refreshed with its download state and position, so the list
		// reflects what is on disk.
		this.chapters = ChapterDao.queryChapters(this.book.getBookId());
		if (this.chapters != null) {
			int chapterLength = this.chapters.size();

			for (int i = 0; i < chapterLength; i++) {
				Chapter chapterBean = this.chapters.get(i);
				if (chapterBean == null) {
					continue;
				}

				// 查找课程
				List<Video> videos = VideoDao.queryVideos(this.book.getBookId(), chapterBean.getChapterId());
				if (videos != null) {
					int hostLength = videos.size();

					// 重置下载标志
					for (int l = 0; l < hostLength; l++) {
						Video hostBean = videos.get(l);
						if (hostBean == null) {
							continue;
						}
						// progress and fileSize are reused to hold the chapter and video
						// positions; the third video of the second chapter gets 1 and 2, and
						// requestUnlock later passes them to openPlayer as group and child.
						hostBean.setProgress(i);
						hostBean.setFileSize(l);

						// 填充下载数据
						VideoDownloadDao.fillDownloadInfo(hostBean);

						// 标记是否开始下载
						boolean hasBeenDownload = VideoDownloadDao.hasSavedPosition(this.book.getBookId(), chapterBean.getChapterId(),
								hostBean.getVideoId());

						hostBean.setDownloading(hasBeenDownload);
					}
					chapterBean.setVideos(videos);
				}
			}
		}
	}

	// 从网络获取
	private void fetchCatalog() {
		showLoading("正在获取课程目录...");
		RequestParams params = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
		String url = this.getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
		final VideoListApi videoListApi = new VideoListApi(url, params, this.book.getBookId());
		HttpHelper.get(videoListApi.requestVideoList(), this.requestTag, new StringCallback() {

			@Override
			public void onFailure(Call call, Exception e) {
				// 如果请求已取消
				if (call.isCanceled()) {
					return;
				}

				hideLoading();
				// 刷新本地数据
				loadChapters();
				updateAdapter();
				showResumeDialog();
			}

			@Override
			public void onSuccess(String response, Call call) {
				// 如果请求已取消
				if (call.isCanceled()) {
					return;
				}

				List<Video> videoList = videoListApi.parseVideoList(response);
				// The local tables are only wiped when the response parses to at least one video,
				// so an empty or unparsable reply leaves the cached catalog in place.
				if (VODChapterActivity.this.book != null && videoList != null && videoList.size() > 0) {
					// 重置时间
					ApiCache.saveTime("user_video_update" + VODChapterActivity.this.book.getBookId());

					// 删除章节
					ChapterDao.deleteByBookId(VODChapterActivity.this.book.getBookId());

					// 删除课程
					VideoDao.deleteByBookId(VODChapterActivity.this.book.getBookId());

					for (Video video : videoList) {
						if (video != null) {
							// 保存章节
							ChapterDao.saveChapter(VODChapterActivity.this.book.getBookId(), video.getChapterId(), video.getChapterName());

							// 保存课程
							VideoDao.saveVideo(video);
						}
					}
				}

				// Whether or not anything was saved, the list is rebuilt from the tables, which
				// makes local storage the single source for the view.
				hideLoading();
				// 刷新本地数据
				loadChapters();
				updateAdapter();
				// The resume offer waits for the fetched chapters.
				showResumeDialog();
			}
		});
	}

	// 获取课程的真实播放地址
	private void requestUnlock() {
		RequestParams params = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
		String userId = AppConfig.getInstance().getString("uid");
		String url = this.getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
		final VideoUrlApi videoUrlApi = new VideoUrlApi(url, params, this.book.getBookId(), userId,
				this.currentChapter.getChapterId(), this.currentChapter.getVideoId());
		HttpHelper.get(videoUrlApi.requestVideoUrl(), this.requestTag, new StringCallback() {

			@Override
			public void onSuccess(String response, Call call) {
				// 如果请求已取消
				if (call.isCanceled()) {
					return;
				}

				// An empty or missing URL is treated as a video that is not yet available, not as
				// a network error.
				String videoUrl = videoUrlApi.parseVideoUrl(response);
				if (VODChapterActivity.this.currentChapter != null && videoUrl != null && videoUrl.length() > 0) {

					// 保存地址
					VODChapterActivity.this.currentChapter.setCoverUrl(videoUrl);

					// 打开播放器
					if (VODChapterActivity.this.book != null) {
						openPlayer(VODChapterActivity.this.currentChapter.getProgress(), VODChapterActivity.this.currentChapter.getFileSize());
					}
				} else {
					GlobalToast.showMessage(VODChapterActivity.this.context, "暂未开通，稍等几天");
				}
			}

			@Override
			public void onFailure(Call call, Exception e) {
				// 如果请求已取消
				if (call.isCanceled()) {
					return;
				}
				GlobalToast.showMessage(VODChapterActivity.this.context, "网络异常，请稍后重试");
			}
		});
	}

	// 刷新下载状态
	private void refreshDownloadState() {

		// Re-reads download info for the lists already in memory without querying the tables again
		// or touching the stored positions.
		if (this.chapters != null) {
			int chapterLength = this.chapters.size();

			for (int chapterIndex = 0; chapterIndex < chapterLength; chapterIndex++) {
				Chapter chapterBean = this.chapters.get(chapterIndex);
				if (chapterBean == null) {
					continue;
				}

				// 查找课程
				List<Video> videos = chapterBean.getVideos();
				if (videos != null) {
					int hostLength = videos.size();

					// 重置下载标志
					for (int videoIndex = 0; videoIndex < hostLength; videoIndex++) {
						Video hostBean = videos.get(videoIndex);
						if (hostBean == null) {
							continue;
						}

						// 填充下载数据
						VideoDownloadDao.fillDownloadInfo(hostBean);

						// 标记是否开始下载
						boolean hasBeenDownload = VideoDownloadDao.hasSavedPosition(this.book.getBookId(), chapterBean.getChapterId(),
								hostBean.getVideoId());

						hostBean.setDownloading(hasBeenDownload);
					}
				}
			}
		}
	}

	// 保存最后打开的书
	private void saveLastOpenBook() {
		if (this.book != null) {
			AppConfig.getInstance().putString("lastOpenBook", this.book.getBookId());
		}
	}

	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

			// 判断是否有可播放数据
			Chapter chapterBean = chapters.get(groupPosition);
			if (chapterBean == null) {
				return false;
			}
			List<Video> videos = chapterBean.getVideos();
			if (videos == null || videos.size() <= 0) {
				return false;
			}
			currentChapter = videos.get(childPosition);
			if (currentChapter == null) {
				return false;
			}

			// With the free flag set to "y", only the first two videos of the first chapter are
			// unlocked; group 0 child 1 is fetched, while group 0 child 2 or any video in group 1
			// shows the purchase message.
			if (VODChapterActivity.this.book.getFreeFlag().equals("y")) {
				if (groupPosition > 0) {
					GlobalToast.showMessage(VODChapterActivity.this.context, "请购买");
				} else if (groupPosition == 0 && childPosition > 1) {
					GlobalToast.showMessage(VODChapterActivity.this.context, "请购买");
				} else {
					requestUnlock();
				}
			} else {
				// 如果已经下载,播放本地文件,否则播放远程文件
				if (currentChapter.getDownloadTag() == 1) {
					openPlayer(groupPosition, childPosition);
				} else {
					requestUnlock();
				}
			}

			// Returning false leaves the click to the list's default handling.
			return false;
		}
	};

	private void showResumeDialog() {

		// Each guard checks that the saved indices still fit the current lists, since the catalog
		// may have changed since they were stored.
		if (this.chapters == null || lastGroupIndex < 0 || lastChildIndex < 0) {
			return;
		}
		if (lastGroupIndex >= chapters.size()) {
			return;
		}
		Chapter chapterBean = chapters.get(lastGroupIndex);
		if (chapterBean == null) {
			return;
		}
		List<Video> videos = chapterBean.getVideos();
		if (videos == null) {
			return;
		}
		if (lastChildIndex >= videos.size()) {
			return;
		}
		Video host = videos.get(lastChildIndex);
		if (host == null) {
			return;
		}
		int startTime = VideoDownloadDao.getPosition(host.getBookId(), host.getChapterId(), host.getVideoId());
		// A stored position of zero or less means playback never got past the start, so there is
		// nothing to resume.
		if (startTime <= 0) {
			return;
		}

		String message = chapterBean.getChapterName() + " 》 " + host.getVideoName();

		if (StringUtils.isNotEmpty(message)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("上次学到【" + message + "】，是否继续播放?");
			builder.setTitle("温馨提示");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The indices are checked again at click time because they are fields, not
					// values captured when the dialog was built.
					if (lastGroupIndex >= 0 && lastChildIndex >= 0) {
						openPlayer(lastGroupIndex, lastChildIndex);
					}
				}
			});

			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			DialogUtils.adjustDialog(alertDialog);
		}
	}

	// 启动播放器
	private void openPlayer(int groupIndex, int childIndex) {

		Intent intent = new Intent(context, VideoPlayer.class);
		Bundle bundle = new Bundle();
		// The cast only succeeds if chapters is an ArrayList at runtime, as its value comes from
		// ChapterDao.
		bundle.putSerializable("chapters", (ArrayList<Chapter>) chapters);
		bundle.putInt("groupIndex", groupIndex);
		bundle.putInt("childIndex", childIndex);
		bundle.putString("bookID", this.book.getBookId());
		bundle.putString("isFree", this.book.getFreeFlag());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// 更新列表
	private void updateAdapter() {
		// With no chapters, no adapter is created, and a later call builds it.
		if (this.chapters == null || this.chapters.size() < 1) {
			return;
		}
		// Only the first build sets the adapter and expands every group; later calls just redraw
		// the same list instance.
		if (this.chapterAdapter == null) {
			this.chapterAdapter = new ChapterListAdapter(this.context, this.chapters, this.book.getFreeFlag());
			this.chapterListView.setAdapter(this.chapterAdapter);
			final int groupCount = this.chapterAdapter.getGroupCount();
			for (int index = 0; index < groupCount; index++) {
				chapterListView.expandGroup(index);
			}
		} else {
			this.chapterAdapter.notifyDataSetChanged();
		}
	}

}
