/*
 * Shows a list of picture books fetched as an XML list from a server, downloads each book's zip
 * through a DownloadController, and opens an audio player once the book's folder holds audio.mp3.
 * loadBookList parses the list on a background thread and posts MSG_LOAD_OK or MSG_FAIL to a
 * weakly held Handler, which then builds the adapter or leaves the screen. A receiver registered
 * in onResume and unregistered in onPause turns download-service broadcasts into download tags on
 * the shared Book objects and requests a list refresh. Taps go through onBookClick, which checks
 * local files, network and registration before it starts, pauses or prepares a download.
 */
package com.mibevel.PrimaryClassPhone.tool.huiben;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.book.Book;
import app.log.Log;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.book.download.BookDownloadService;
import com.mibevel.PrimaryClassPhone.book.download.DownloadController;
import com.mibevel.PrimaryClassPhone.book.download.DownloadQueue;
import com.mibevel.PrimaryClassPhone.login.RegisterActivity;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.utils.DialogUtils;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.utils.StorageUtils;
import com.view.GlobalToast;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HuibenActivity extends BaseActivity {

	/**
	 * Message codes handled by MessageHandler; MSG_LOAD_OK and MSG_REFRESH both just refresh the
	 * list.
	 */
	private static final int MSG_LOAD_OK = 109;
	private static final int MSG_FAIL = 101;
	private static final int MSG_REFRESH = 500;

	private String bookId, bookName;
	/**
	 * Assigned on the loader thread and set to null in releaseResources, so every reader checks it
	 * for null before use.
	 */
	private List<Book> books;
	private ImageView leftButton, rightButton;
	private ListView listView;
	private final Handler handler = new MessageHandler(this);
	private BookShelfAdapter adapter;
	private DownloadController downloader;
	private DownloadReceiver receiver;
	private IntentFilter filter;
	
	/**
	 * Maps the "cmd" extra to a download tag on the book at "position", then asks for a refresh;
	 * tags seen here are 1 done, 2 downloading, 4 paused or failed, 5 unzipping.
	 */
	public class DownloadReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			final int cmd = intent.getIntExtra("cmd", 0);
			// A missing position defaults to -1, and the check below drops it, as it does any
			// index past the end of books.
			final int position = intent.getIntExtra("position", -1);
			if(books == null) return;// 返回键调用了释放内存，导致books为null
			if (position < 0 || books.isEmpty() || books.size() <= position) {
				return;
			}
			final Book book = books.get(position);
			if (book == null) {
				return;
			}

			switch (cmd) {
			case 1:// 下载完成
				Log.info(tag, "下载完成");
				book.setDownloadTag(1);
				handler.sendEmptyMessage(MSG_REFRESH);
				break;
			case 2:// 更新下载进度
				final int percent = intent.getIntExtra("percent", 0);
				// The progress percentage is kept through setUnitId, not in a separate field.
				book.setUnitId(percent);
				book.setDownloadTag(2);
				handler.sendEmptyMessage(MSG_REFRESH);
				break;
			case 6:// 下载失败
				Log.error(tag, "下载失败");
				// Pausing the failed task leaves the book at tag 4, so a later tap resumes it
				// through startDownloadAt.
				downloader.pauseDownload(book);
				book.setDownloadTag(4);
				handler.sendEmptyMessage(MSG_REFRESH);
				break;
			case 7:// 同步队列中的书籍状态并清空下载任务
				// Queued books are marked tag 4 before cancelAll, so they show as resumable rather
				// than still downloading.
				markDownloadedBooks();
				downloader.cancelAll();
				handler.sendEmptyMessage(MSG_REFRESH);
				break;
				
			// 下面是解压过程中的事件
			case 5:// 开始解压
				Log.info(tag, "解压中");
				book.setDownloadTag(5);
				handler.sendEmptyMessage(MSG_REFRESH);
				break;
			case 9:// 解压失败
				Log.error(tag, "解压失败");
				book.setDownloadTag(4);
				// After an unzip failure the controller discards the downloaded files and the book
				// goes back to tag 4.
				downloader.deleteDownloadedFiles(book);
				handler.sendEmptyMessage(MSG_REFRESH);
				break;
			}
		}
	};
	
	/**
	 * A book counts as downloaded only when <root>/<bookId>/audio.mp3 exists; a folder that holds
	 * only temp.zip does not count.
	 */
	private boolean isDownloaded(Book b){
		String saveDir = StorageUtils.getStorageRoot() + File.separator + b.getBookId();
		File dir = new File(saveDir);

		if (dir.exists()) {
			File unzipSuccFile = new File(saveDir + "/audio.mp3");
			if (unzipSuccFile.exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Holds the activity weakly so queued messages, including the delayed refresh, do not keep it
	 * alive; once it is collected, messages are dropped.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<HuibenActivity> activity;

		MessageHandler(HuibenActivity activity) {
			this.activity = new WeakReference<HuibenActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activity.get() == null) {// 页面已被释放了
				return;
			}
			switch (msg.what) {
			case MSG_LOAD_OK:
			case MSG_REFRESH:
				activity.get().refreshList();
				break;
			case MSG_FAIL:
				activity.get().onBackPressed();
				break;
			}
		}
	}

	/**
	 * i is the book's sort index, used as its position in books; only emptiness is checked, so an
	 * index outside the list throws.
	 */
	private void startDownloadAt(int i) {
		if (books == null || books.isEmpty()) {
			return;
		}
		Book b = books.get(i);
		b.setDownloadTag(2);
		downloader.startDownload(b);
		handler.sendEmptyMessage(MSG_REFRESH);
	}

	private void pauseDownloadAt(int i) {
		if (books == null || books.isEmpty()) {
			return;
		}
		Book b = books.get(i);
		b.setDownloadTag(4);
		downloader.pauseDownload(b);
		handler.sendEmptyMessage(MSG_REFRESH);
	}


	/**
	 * The zip target path is stored through setVersion; for book "12" that is <root>/12/temp.zip,
	 * and the folder is created before any download.
	 */
	private void prepareDownload(Book book) {
		if (book == null) {
			return;
		}

		String saveDir = StorageUtils.getStorageRoot() + File.separator + book.getBookId();
		book.setVersion(saveDir + File.separator +"temp.zip");

		// mkdirs
		FileUtils.createDirectory(saveDir);
	}

	/**
	 * 加载书籍列表
	 */
	private void loadBookList() {
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					// Builds D_URL + "/ebook/" + bookId + "/" + "books.xml", since File.separator
					// is "/" on Android.
					StringBuilder urlBuffer = new StringBuilder(
							getResources().getString(R.string.D_URL));
					urlBuffer.append("/ebook/").append(bookId)
							.append(File.separator).append("books.xml");

					URL url = new URL(urlBuffer.toString());
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setRequestMethod("GET");
					// Only a 200 reply with a non-empty list posts MSG_LOAD_OK; a non-200 reply,
					// an empty list or an exception falls through to MSG_FAIL, which leaves the
					// screen through onBackPressed.
					if (conn.getResponseCode() == 200) {
						InputStream inputStream = conn.getInputStream();
						try {
							books = BookXmlParser.parse(inputStream);
						} finally {
							inputStream.close();
						}
						if (books.size() > 0) {
							postMessage(MSG_LOAD_OK);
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
				postMessage(MSG_FAIL);
			}
		}).start();
	}

	/**
	 * Books whose bookId appears in DownloadQueue get tag 4; the match breaks at the first book
	 * with that id.
	 */
	private void markDownloadedBooks(){
		if(downloader == null) return;
		if(books == null) return;
		try {
			List<Book> list = DownloadQueue.getQueue();
			for(Book a : list){
				if(books == null || books.isEmpty()) continue;
				for(Book b : books){
					if(a.getBookId().equals(b.getBookId())){
						b.setDownloadTag(4);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void postMessage(int msgId) {
		if (this.handler == null) {
			return;
		}
		Message msg = new Message();
		msg.what = msgId;
		this.handler.sendMessage(msg);
	}

	private void openPlayer(Book b) {
		if (b == null) {
			return;
		}
		Intent it = new Intent(context, HuibenAudioPlayer.class);
		Bundle data = new Bundle();
		data.putSerializable("book", b);
		it.putExtras(data);
		startActivity(it);
	}

	private void openLogin() {
		Intent it = new Intent(context, RegisterActivity.class);
		startActivity(it);
	}

	/**
	 * The first call after loading creates the adapter and schedules one more refresh 200 ms
	 * later; later calls only notify the adapter.
	 */
	private void refreshList() {
		if (books == null) {
			return; // 说明书籍还未加载完毕
		}
		if (adapter == null) {
			adapter = new BookShelfAdapter(context, books, this);
			listView.setAdapter(adapter);
			handler.sendEmptyMessageDelayed(MSG_REFRESH, 200);
		} else {
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * 点击一本书
	 */
	public void onBookClick(final Book book) {
		if (book == null) {
			return;
		}
		//如果已经下载过直接打开音频文件
		if(isDownloaded(book)){
			openPlayer(book);
			return;
		}
		if (!NetworkUtils.isNetworkAvailable(context)) {
			GlobalToast.showMessage(context, "请连接网络");
			book.setDownloadTag(4);
			refreshList();
			return;
		}
		if (!MyApplication.isInitialized) {
			GlobalToast.showMessage(context, "请先注册");
			openLogin();
			return;
		}
		prepareDownload(book);
		// Tags 2 and 3 pause and tag 4 resumes; any other tag builds a fresh URL such as
		// D_URL/ebook/12.zip and passes the book to the controller's prepareDownload.
		if (book.getDownloadTag() == 2
				|| book.getDownloadTag() == 3) {
			pauseDownloadAt(book.getSortIndex());
		} else if (book.getDownloadTag() == 4) {
			startDownloadAt(book.getSortIndex());
		} else {
			book.setDownloadUrl(getResources().getString(R.string.D_URL)
					+ "/ebook/" + book.getBookId() + ".zip");
			downloader.prepareDownload(book);
		}
	}

	/**
	 * 删除掉本地文件
	 */
	public void showDeleteDialog(final Book book){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("是否删除已下载文件？");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirming deletes the whole book folder and resets the tag to 0, so the
						// next tap goes down the fresh-download branch of onBookClick.
						String saveDir = StorageUtils.getStorageRoot() + File.separator + book.getBookId();
						FileUtils.deleteRecursively(saveDir);
						book.setDownloadTag(0);
						GlobalToast.showMessage(context, "已删除");
						handler.sendEmptyMessage(MSG_REFRESH);
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
		DialogUtils.adjustDialog(dialog);
	}
	public void onLockedBookClick(Book book) {
		if (book == null) {
			return;
		}
		// A uid of "0" marks a book that is not yet available.
		if (book.getUid().equals("0")) {
			GlobalToast.showMessage(context, "暂未开通，再等等吧！");
			return;
		}
		if (!MyApplication.isInitialized) {
			GlobalToast.showMessage(context, "请先注册");
			openLogin();
			return;
		}

		// A locked book opens only when it is already downloaded; otherwise the tap does nothing.
		if(!isDownloaded(book)) return;
		openPlayer(book);
	}

	@Override
	protected void initViews() {
		leftButton = (ImageView) findViewById(R.id.head_left);
		rightButton = (ImageView) findViewById(R.id.head_right);
		TextView tv_title = (TextView) findViewById(R.id.head_title);
		listView = (ListView) findViewById(R.id.listView);
		tv_title.setText(bookName);
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		// Saved state takes precedence over intent extras; both use the keys "bookid" and
		// "huibenName" that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			bookId = savedInstanceState.getString("bookid");
			bookName = savedInstanceState.getString("huibenName");
		} else {
			Bundle data = this.getIntent().getExtras();
			if (data != null) {
				bookId = data.getString("bookid");
				bookName = data.getString("huibenName");
			}
		}
	}

	@Override
	protected void initDownloader() {
		downloader = new DownloadController(context);
	}

	@Override
	protected void loadData() {
		// The right header button is hidden before the list starts loading.
		rightButton.setVisibility(View.GONE);
		loadBookList();
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.huiben_activity);
	}

	@Override
	protected void bindListeners() {
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.head_left:
			onBackPressed();
			break;
		}
	}

	private void releaseResources() {
		// This runs before downloader is released and set to null, because markDownloadedBooks
		// returns early without a downloader.
		markDownloadedBooks();
		if(downloader != null) downloader.release();
		receiver = null;
		books = null;
		downloader = null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	private void registerDownloadReceiver() {
		if (receiver == null) {
			receiver = new DownloadReceiver();
			filter = new IntentFilter();
			filter.addAction("com.downloadUpdate");
		}
		try {
			// Only senders holding the named permission reach the receiver; an
			// IllegalArgumentException from registration is caught and printed.
			registerReceiver(receiver, filter, "primaryclass.permission.privatepermission", null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void onPause() {
		super.onPause();
		// Nulling the receiver makes onResume build a new one; broadcasts that arrive while paused
		// are not applied to the books.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	public void onResume(){
		super.onResume();
		registerDownloadReceiver();
		// Each resume resets the service's messageHandled flag to false.
		if(BookDownloadService.messageHandled){
			BookDownloadService.messageHandled = false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// Stored under the same keys readArguments reads back, so a recreated activity reloads the
		// same book list.
		outstate.putString("bookid", this.bookId);
		outstate.putString("huibenName", this.bookName);
	}
}
