/*
 * Shows a book's chapters and videos as an expanded list in which each video can be downloaded,
 * played or, in edit mode, marked for deletion. The rows always come from the local database,
 * which fetchChapterList first rewrites from the video-list API when ApiCache reports the book's
 * timestamp as stale. Tapping a video that is not downloaded requests its address, stores it in
 * coverUrl, builds a local path and hands the video to DownloadController. Progress returns as
 * "com.vod.downloadUpdate" broadcasts carrying chapter and video indices; DownloadReceiver updates
 * the matching Video and posts refreshMessage so RefreshHandler redraws the list. The receiver is
 * registered in onResume and unregistered in onPause, and releaseResources clears everything on
 * destroy.
 */
package com.mibevel.PrimaryClassPhone.vod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.AppConstants;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.vod.adapter.DownloadListAdapter;
import com.mibevel.PrimaryClassPhone.vod.download.DownloadController;
import com.mibevel.PrimaryClassPhone.vod.player.VideoPlayer;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.StringCallback;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.utils.cache.ApiCache;
import com.view.GlobalToast;
import app.book.Book;
import database.Chapter;
import database.ChapterDao;
import database.Video;
import database.VideoDao;
import database.VideoDownloadDao;
import app.log.Log;
import okhttp3.Call;
import app.remote.VideoListApi;
import app.remote.VideoUrlApi;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 点播课件下载管理界面
 */
public class VODChapterDownloadActivity extends BaseActivity implements View.OnClickListener {
	
	
	/** 编辑模式 */
	private boolean editMode;
	/** 课程对象 */
	private Book book;
	/** 章节列表数据 */
	private List<Chapter> chapters;
	/** 适配器 */
	private DownloadListAdapter chapterAdapter;
	/** 当前选择的课件 */
	private Video selectedVideo;
	
	// views
	private ImageView headLeftIcon;
	private ImageView headRightIcon;
	private TextView headTitle;
	private Button bottomButton;
	private ExpandableListView chapterListView;
	
	// 控制器
	private DownloadController downloadManager;
	// 广播接收器
	private DownloadReceiver downloadReceiver;
	/**
	 * Rebuilt together with downloadReceiver whenever that field is null, which is true after
	 * every onPause.
	 */
	private IntentFilter receiverFilter;
	// 消息处理器
	private final Handler handler = new RefreshHandler(this);
	
	/** 是否已暂停 */
	private boolean paused;
	// 刷新列表
	public static final int refreshMessage = 500;
	
	@Override
	protected void initView() {
		headLeftIcon = findViewById(R.id.head_left);
		headRightIcon = findViewById(R.id.head_right);
		headTitle = findViewById(R.id.head_title);
		chapterListView = findViewById(R.id.chapterListView);
		bottomButton = findViewById(R.id.bottomButton);
	}

	/**
	 * Saved state wins over the launching intent, so a recreated activity keeps its book; if
	 * neither holds a "book" entry, book stays null and initViewData closes the screen.
	 */
	@Override
	protected void initData(Bundle savedInstanceState) {
		// 获取数据
		if (savedInstanceState != null) {
			book = (Book) savedInstanceState.getSerializable("book");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				book = (Book) extras.getSerializable("book");
			}
		}
	}

	/**
	 * The controller created here is detached and dropped in releaseResources.
	 */
	@Override
	protected void initObject() {
		// 编辑模式
		editMode = false;
		// 下载控制器
		downloadManager = new DownloadController(context);
	}

	/**
	 * Relies on book from initData and views from initView. Offline, the list comes from the
	 * database even when the cached timestamp is stale.
	 */
	@Override
	protected void initViewData() {
		// 验证数据
		if (book == null) {
			onBackPressed();
			return;
		}
		// 设置titleBar
		headTitle.setText("下载课件");
		headRightIcon.setVisibility(View.VISIBLE);
		headRightIcon.setImageResource(R.drawable.title_btn_delete);
		// 如果没有网络
		if (!NetworkUtils.isNetworkAvailable(context)) {
			loadLocalChapters();
			refreshChapterList();
			return;
		}
		// 请求课件列表
		if (ApiCache.isStale(1, "user_video_update" + book.getBookId())) {
			// A network fetch happens only when ApiCache.isStale returns true for this book's key.
			// Otherwise the list comes from the database.
			fetchChapterList();
		} else {
			loadLocalChapters();
			refreshChapterList();
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.vod_chapter_activity);
	}

	@Override
	protected void setListener() {
		headLeftIcon.setOnClickListener(this);
		headRightIcon.setOnClickListener(this);
		bottomButton.setOnClickListener(this);
		
		chapterListView.setOnChildClickListener(childClickListener);
	}

	/**
	 * Turning edit mode off hides the delete button and leaves check mode, but videos already
	 * marked selected keep their flag.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		case R.id.head_right:
			editMode = !editMode;
			if (editMode) {
				bottomButton.setVisibility(View.VISIBLE);
				bottomButton.setText("点击删除");
				GlobalToast.showMessage(context, "在列表中选中后，点击删除按钮");
			} else {
				bottomButton.setVisibility(View.GONE);
			}
			if (chapterAdapter != null) {
				chapterAdapter.checkMode = editMode;
			}
			refreshChapterList();
			break;
		case R.id.bottomButton:
			if (editMode) {
				deleteSelectedChapters();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 释放资源
		releaseResources();
	}

	/**
	 * Broadcasts that arrive while paused are not received; onResume reads those download states
	 * back through VideoDownloadDao instead.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// 暂停
		paused = true;
		// 注销广播接收器
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
		downloadReceiver = null;
	}
	
	/**
	 * The first resume after creation skips the refresh because initViewData has just loaded the
	 * list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (paused) {
			paused = false;
			// 更新状态
			refreshDownloadStates();
			// 刷新课件列表
			refreshChapterList();
		}
		// 注册下载状态接收器
		registerDownloadReceiver();
	}

	/**
	 * Uses the same "book" key that initData reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("book", book);
	}

	/** 选择 */
	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		// Always returns false. In edit mode a tap only flips the selected flag for a later
		// delete; otherwise downloadTag 1 plays the video and any other tag starts
		// requestVideoUrl.
		@Override
		public boolean onChildClick(ExpandableListView parent, View view, int groupIndex, int childIndex, long id) {
			// 获取课件
			Chapter chapter = chapters.get(groupIndex);
			if (chapter == null) {
				return false;
			}
			List<Video> videos = chapter.getVideos();
			if (videos == null || videos.size() <= 0) {
				return false;
			}
			// Kept in a field because the asynchronous URL callback and downloadSelected read it
			// later.
			selectedVideo = videos.get(childIndex);
			if (selectedVideo == null) {
				return false;
			}
			// 编辑模式
			if (editMode) {
				selectedVideo.setSelected(!selectedVideo.isSelected());
				refreshChapterList();
				return false;
			}
        	// 正常模式
			if (selectedVideo.getDownloadTag() == 1) {
	    		// 打开视频播放器
	    		openVideoPlayer(groupIndex, childIndex);
			} else {
				// 请求视频地址并下载
				requestVideoUrl();
			}
			return false;
		}
	};
	
	/** 读取本地的课件数据 */
	private void loadLocalChapters() {
		// Replaces chapters with a new query on every call. Before fillDownloadInfo merges stored
		// download state, each video's chapter position i goes into its progress field and its
		// video position j into fileSize; the third video of the second chapter gets progress 1
		// and fileSize 2.
		chapters = ChapterDao.queryChapters(book.getBookId());
		if (chapters != null) {
			for (int i = 0, size1 = chapters.size(); i < size1; i ++) {
				Chapter chapter = chapters.get(i);
				if (chapter != null) {
					List<Video> videos = VideoDao.queryVideos(book.getBookId(), chapter.getChapterId());
					if (videos != null) {
						for (int j = 0, size2 = videos.size(); j < size2; j ++) {
							Video video = videos.get(j);
							if (video != null) {
								// 赋予索引值，以便更新状态
								video.setProgress(i);
								video.setFileSize(j);
								// 更新状态数据
								VideoDownloadDao.fillDownloadInfo(video);
							}
						}
						chapter.setVideos(videos);
					}
				}
			}
		}
	}
	
	/** 更新已下载的课件状态 */
	private void refreshDownloadStates() {
		// Unlike loadLocalChapters, it keeps the existing Chapter and Video objects and only
		// re-applies the stored download info to each one.
		if (chapters != null) {
			for (int i = 0, size1 = chapters.size(); i < size1; i ++) {
				Chapter chapter = chapters.get(i);
				if (chapter != null) {
					List<Video> videos = chapter.getVideos();
					if (videos != null) {
						for (int j = 0, size2 = videos.size(); j < size2; j ++) {
							Video video = videos.get(j);
							if (video != null) {
								VideoDownloadDao.fillDownloadInfo(video);
							}
						}
					}
				}
			}
		}
	}
	
	/** 获取课件列表 */
	private void fetchChapterList() {
		// Only a non-empty parse result refreshes the cache timestamp and replaces the book's
		// rows, so an empty or null result, like a failure, leaves the stored list unchanged and
		// the screen shows that. Canceled calls return before hideLoading and without touching the
		// list.
		showLoading("正在获取课程目录...");
		RequestParams params = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
		final String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
		final VideoListApi api = new VideoListApi(domain, params, book.getBookId());
		HttpHelper.get(api.requestVideoList(), tag, new StringCallback() {
			@Override
			public void onSuccess(String response, Call call) {
				// 已经关闭
                if (call.isCanceled()) {
                    return;
                }
                // 解析
    			List<Video> videos = api.parseVideoList(response);
    			if (book != null && videos != null && videos.size() > 0) {
    				// This key must match the one tested with ApiCache.isStale in initViewData.
    				ApiCache.refreshTime("user_video_update" + book.getBookId());
    				// 删除章节记录
    				ChapterDao.deleteByBookId(book.getBookId());
    				// 删除课件记录
    				VideoDao.deleteByBookId(book.getBookId());
    				// 插入章节和课件记录
    				for (Video video : videos) {
    					if (video != null) {
    						ChapterDao.saveChapter(book.getBookId(), video.getChapterId(), video.getChapterName());
    						VideoDao.saveVideo(video);
    					}
    				}
    			}
    			// 读取本地的课件数据
        		hideLoading();
				loadLocalChapters();
				// 刷新章节列表
				refreshChapterList();
			}
			@Override
			public void onFailure(Call call, Exception e) {
                if (call.isCanceled()) {
                    return;
                }
                // 读取本地的课件数据
                hideLoading();
                loadLocalChapters();
				// 刷新章节列表
				refreshChapterList();
            }
		});
	}
	
	/** 刷新章节列表 */
	private void refreshChapterList() {
		// With no data this returns before an adapter exists, which is why callers check
		// chapterAdapter for null. The adapter is created once with every group expanded; later
		// calls only notify it.
		if (chapters == null || chapters.size() < 1) {
			return;
		}
		if (chapterAdapter == null) {
			chapterAdapter = new DownloadListAdapter(context, chapters);
			chapterListView.setAdapter(chapterAdapter);
			// 展开所有分组
			for (int i = 0, size = chapterAdapter.getGroupCount(); i < size; i ++) {
				chapterListView.expandGroup(i);	
			}
		} else {
			chapterAdapter.notifyDataSetChanged();
		}
	}
	
	/** 打开视频播放器界面 */
	private void openVideoPlayer(int groupIndex, int childIndex) {
		// The player receives the whole chapter list plus the tapped positions, the book id and
		// the book's free flag under "isFree".
		Intent intent = new Intent(context, VideoPlayer.class);
    	Bundle bundle = new Bundle();
    	bundle.putSerializable("chapters", (ArrayList<Chapter>) chapters);
    	bundle.putInt("groupIndex", groupIndex);
    	bundle.putInt("childIndex", childIndex);
    	bundle.putString("bookID", book.getBookId());
    	// 是否已开通了课程
    	bundle.putString("isFree", book.getFreeFlag());
    	intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/** 请求视频地址 */
	private void requestVideoUrl() {
		// The user id comes from "uid" in AppConfig. A returned address is stored in coverUrl,
		// which downloadSelected and prepareVideoPath read as the download source; the callback
		// acts on whatever selectedVideo holds when the reply arrives.
		RequestParams params = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
		String userId = AppConfig.getInstance().getString("uid");
		String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
		final VideoUrlApi api = new VideoUrlApi(domain, params, 
				book.getBookId(), userId, selectedVideo.getChapterId(), selectedVideo.getVideoId());
		HttpHelper.get(api.requestVideoUrl(), tag, new StringCallback() {
			@Override
			public void onSuccess(String response, Call call) {
				// 已经关闭
                if (call.isCanceled()) {
                    return;
                }
                // 解析
    			String url = api.parseVideoUrl(response);
    			if (selectedVideo != null && url != null && url.length() > 0) {
    				selectedVideo.setCoverUrl(url);
    				// 下载
    				downloadSelected();
    			} else {
    				GlobalToast.showMessage(context, "暂未开通，稍等几天");
    			}
			}
			@Override
			public void onFailure(Call call, Exception e) {
				if (call.isCanceled()) {
					return;
				}
				GlobalToast.showMessage(context, "网络异常，请稍后重试");
			}
		});
	}
	
	/** 下载当前选中的课件 */
	private void downloadSelected() {
		// If the .nomedia marker already exists, the video is recorded as tag 1 in
		// VideoDownloadDao with no network work. Offline, tag 4 is set in memory only. Otherwise,
		// after the path is set, tags 2 and 3 call resumeDownload, which calls the controller's
		// pauseDownload; tag 4 calls cancelDownload, which calls download; any other tag calls the
		// controller's resumeDownload.
		if (selectedVideo == null) {
			return;
		}
		// 检查本地文件是否存在
		if (isDownloaded(selectedVideo)) {
			GlobalToast.showMessage(context, "已下载");
			// 更新为已下载
			selectedVideo.setDownloadTag(1);
			VideoDownloadDao.saveDownloadedVideo(selectedVideo.getBookId(), selectedVideo.getChapterId(), 
					selectedVideo.getVideoId(), selectedVideo.getDownloadTag(), selectedVideo.getCoverUrl());
			refreshChapterList();
			return;
		}
		// 如果视频地址为空
		if (StringUtils.isEmpty(selectedVideo.getCoverUrl())) {
			GlobalToast.showMessage(context, "暂未开通");
			return;
		}
		// 检查是否有网络
		if (!NetworkUtils.isNetworkAvailable(context)) {
			GlobalToast.showMessage(context, "请连接网络");
			// 更新为网络中断
			selectedVideo.setDownloadTag(4);
			refreshChapterList();
			return;
		}
		// 设置文件地址
		prepareVideoPath(selectedVideo);
		if (selectedVideo.getDownloadTag() == 2 || 
				selectedVideo.getDownloadTag() == 3) {
			resumeDownload(selectedVideo);
		} else if (selectedVideo.getDownloadTag() == 4) {
			cancelDownload(selectedVideo);
		} else {
			// 开始下载
			downloadManager.resumeDownload(selectedVideo);
		}
	}
	
	/** 暂停或继续下载 */
	private void resumeDownload(Video video) {
		// The redraw goes through the handler and runs after this call returns.
		if (video == null) {
			return;
		}
		// 暂停下载
		downloadManager.pauseDownload(video);
		// 更新界面
		handler.sendEmptyMessage(refreshMessage);
	}
	
	/** 取消下载 */
	private void cancelDownload(Video video) {
		// Reached only for tag 4, through downloadSelected.
		if (video == null) {
			return;
		}
		downloadManager.download(video);
		// 更新界面
		handler.sendEmptyMessage(refreshMessage);
	}
	
	/** 准备下载文件目录 */
	private void prepareVideoPath(Video video) {
		// With book "B", chapter "C" and video "V", downloadUrl becomes
		// <root>/B/C/<prefix>V/video.mp4, and that folder is created. deleteVideoFiles,
		// isDownloaded and DownloadReceiver rebuild the same folder path, so they must stay in
		// step.
		if (video == null) {
			return;
		}
		if (StringUtils.isNotEmpty(video.getCoverUrl())) {
			// 下载根目录
			String path = StorageUtils.getDownloadPath();
			// 生成文件地址
			String folder = path + File.separator + book.getBookId() 
					+ File.separator + video.getChapterId() 
					+ File.separator + AppConstants.getFolderPrefix() + video.getVideoId();
			String filePath = folder + File.separator + VideoConstants.videoFileName;
			video.setDownloadUrl(filePath);
			// 创建下载文件夹
			FileUtils.createDirectory(folder);
		}
	}
	
	/** 删除已选择的课件 */
	private void deleteSelectedChapters() {
		// Each selected video is reset to tag 0, sequence 0 and a stored position and duration of
		// 0. Edit mode is then left and a success toast shows, even when nothing was selected.
		if (chapters == null) {
			return;
		}
		for (Chapter chapter : chapters) {
			List<Video> videos = chapter.getVideos();
			if (videos != null) {
				for (Video video : videos) {
					if (video.isSelected()) {
						// 删除文件
						deleteVideoFiles(video);
						// 更新视频记录
				        video.setSelected(false);
				        video.setSequence(0);
				        video.setDownloadTag(0);
						// 更新数据库
				        VideoDownloadDao.updateDownloadTag(video.getBookId(), video.getChapterId(), video.getVideoId(), 
								0);
				        VideoDownloadDao.updatePositionAndDuration(video.getBookId(), video.getChapterId(), 
						        video.getVideoId(), 0, 0);
					}
				}
			}
		}
        // 更新状态
        editMode = false;
        if (chapterAdapter != null) {
        	chapterAdapter.checkMode = false;
        }
        bottomButton.setVisibility(View.GONE);
        // 刷新课件列表
        refreshChapterList();
		GlobalToast.showMessage(context, "删除成功");
	}
	
	/** 删除已下载的课件目录 */
	private void deleteVideoFiles(Video video) {
		// Removing the folder also removes the .nomedia marker, so isDownloaded returns false for
		// this video afterwards.
		if (video == null) {
			return;
		}
		// 下载根目录
		String path = StorageUtils.getDownloadPath();
		// 生成文件地址
		String folder = path + File.separator + book.getBookId() 
				+ File.separator + video.getChapterId() 
				+ File.separator + AppConstants.getFolderPrefix() + video.getVideoId();
		FileUtils.deleteRecursively(folder);
	}
	
	/** 检查本地下载目录是否已存在 */
	private boolean isDownloaded(Video video) {
		// Only the .nomedia entry counts, not video.mp4; DownloadReceiver creates it on
		// completion, so a partly written file is not treated as downloaded.
		if (video == null) {
			return false;
		}
		String path = StorageUtils.getDownloadPath();
		String folder = path + File.separator + book.getBookId() 
				+ File.separator + video.getChapterId() 
				+ File.separator + AppConstants.getFolderPrefix() + video.getVideoId();
		String filePath = folder + File.separator + ".nomedia";
		File file = new File(filePath);
		return file.exists();
	}
	
	/**
	 * Runs on the main thread because registration passes a null scheduler. An intent is ignored
	 * unless bookID matches the shown book and chapterIndex and videoIndex, which default to -1,
	 * address an existing video. Unknown cmd values, including the default 0, do nothing.
	 */
	public class DownloadReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			int cmd = intent.getIntExtra("cmd", 0);
			String bookID = intent.getStringExtra("bookID");
			int percent = intent.getIntExtra("percent", 0);
			int groupIndex = intent.getIntExtra("chapterIndex", -1);
			int childIndex = intent.getIntExtra("videoIndex", -1);
			// 验证数据
			if (chapters == null || book == null || StringUtils.isEmpty(bookID) || !bookID.equals(book.getBookId()) 
					|| chapters.size() < 1 || (groupIndex < 0) || (childIndex < 0)) {
				return;
			}
			if (chapters.size() <= groupIndex) {
				return;
			}
			// 获取课件
			Chapter chapter = chapters.get(groupIndex);
			if (chapter == null) {
				return;
			}
			List<Video> videos = chapter.getVideos();
			if (videos == null || videos.size() == 0 || videos.size() <= childIndex) {
				return;
			}
			Video video = videos.get(childIndex);
			if (video == null) {
				return;
			}
			switch (cmd) {
			case 2: // 下载
				// Percent is kept in the video's sequence field.
				video.setSequence(percent);
				video.setDownloadTag(2);
				// 重绘视图
				handler.sendEmptyMessage(refreshMessage);
				break;
			case 6: // 下载失败
				Log.error(tag, "下载失败");
				if (downloadManager != null) {
					downloadManager.pauseDownload(video);
				}
				video.setDownloadTag(4);
				handler.sendEmptyMessage(refreshMessage);
				break;

			case 1: // 下载完成
				Log.info(tag, "下载完成");
				video.setDownloadTag(1);
				handler.sendEmptyMessage(refreshMessage);
				// 生成媒体库不扫描文件
				String path = StorageUtils.getDownloadPath();
				String folder = path + File.separator + bookID 
						+ File.separator + video.getChapterId() 
						+ File.separator + AppConstants.getFolderPrefix() + video.getVideoId();
				String filePath = folder + File.separator + ".nomedia";
				// This creates .nomedia as a directory inside the video folder; isDownloaded only
				// checks that the path exists.
				FileUtils.createDirectory(filePath);
				break;
			default:
				break;
			}
		}
		
	}
	
	/** 注册下载状态接收器 */
	private void registerDownloadReceiver() {
		// 初始化下载状态接收器
		if (downloadReceiver == null) {
			// Only broadcasters holding the "primaryclass.permission.privatepermission" permission
			// reach this receiver.
			downloadReceiver = new DownloadReceiver();
			receiverFilter = new IntentFilter();
			receiverFilter.addAction("com.vod.downloadUpdate");
		}
		// 注册广播接收者
		try {
			registerReceiver(downloadReceiver, receiverFilter, "primaryclass.permission.privatepermission", null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/** 保存最后打开的课程 */
	private void saveLastOpenedBook() {
		// Runs first in releaseResources because book is set to null at the end there.
		if (book == null) {
			return;
		}
		AppConfig.getInstance().putString("lastOpenBook", book.getBookId());
	}
	
	/** 释放资源 */
	public void releaseResources() {
		// 保存最后打开的课程
		saveLastOpenedBook();
		// 注销下载状态广播接收器
		if (downloadReceiver != null) {
			// onPause has usually already unregistered and cleared the receiver, and unregistering
			// twice throws IllegalArgumentException, hence the null check.
			unregisterReceiver(downloadReceiver);
		}
		downloadReceiver = null;
		// 清空消息队列
		handler.removeCallbacksAndMessages(null);
		// 释放资源
		if (chapters != null) {
			// Pending refreshMessage posts were removed just above, so RefreshHandler does not
			// redraw after the data is cleared.
			chapters.clear();
		}
		chapters = null;
		if (downloadManager != null) {
			downloadManager.detach();
		}
		downloadManager = null;
		book = null;
	}
	
	// 更新列表
	private static class RefreshHandler extends Handler { 
	    
		/**
		 * The weak reference means queued messages do not keep a destroyed activity alive;
		 * messages that arrive after it is collected are dropped.
		 */
		private final WeakReference<VODChapterDownloadActivity> activity;
	    
		public RefreshHandler(VODChapterDownloadActivity activity) { 
			this.activity = new WeakReference<VODChapterDownloadActivity>(activity); 
	    } 
	      
	    @Override 
	    public void handleMessage(Message msg) { 
	        if (activity.get() == null) { 
	            return; 
	        } 
	        switch (msg.what) {
	        case VODChapterDownloadActivity.refreshMessage:
	        	activity.get().refreshChapterList();
	        	break;
	        default: 
	    		break; 
	        } 
	    }

	}

}
