/*
 * Shows one category: it downloads a catalog XML, labels three tab buttons with its first three
 * entries, then downloads and lists the book list XML for the chosen tab, and opens a tapped book
 * in the HTML5 activity. Each download runs on a new thread that stores its parsed list in a field
 * and posts a message code, and ActivityHandler then runs the matching UI step. A failed or empty
 * download posts MSG_ERROR, which leaves the screen. categoryId is the base for both XML files and
 * for the cover image paths.
 */
package com.mibevel.PrimaryClassPhone.bookself.wx;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.tool.html5.H5Activity;
import com.utils.NetworkUtils;
import com.view.GlobalToast;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class WXListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ImageView headLeftImage;
	private ImageView headRightImage;

	private ListView listView;

	private String title;
	private String categoryId;
	/**
	 * Tab number, 1 to 3, put into the book list file name; it is set before each loadBookList
	 * call.
	 */
	private String listIndex;
	private List<WXListItem> catalogList;
	private List<WXListItem> bookList;

	private Button firstCatalogButton;
	private Button secondCatalogButton;
	private Button thirdCatalogButton;

	private static final int MSG_ERROR = 101;
	private static final int MSG_REFRESH = 500;
	private static final int MSG_LIST_READY = 109;
	private static final int MSG_CATALOG_READY = 110;

	/**
	 * Holds the activity only weakly, so pending messages do not keep a finished activity alive; a
	 * message that arrives after the activity was collected is dropped.
	 */
	private static class ActivityHandler extends Handler {

		private final WeakReference<WXListActivity> activityRef;

		public ActivityHandler(WXListActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null) {
				return;
			}
			switch (msg.what) {
				case MSG_CATALOG_READY:
				    activityRef.get().updateCatalogButtons();
					break;
				case MSG_REFRESH:
				case MSG_LIST_READY:
					activityRef.get().refreshList();
					break;
				case MSG_ERROR:
					// A failed load acts as a back press.
					activityRef.get().onBackPressed();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the activity,
	 * and handleMessage runs on that thread.
	 */
	private final Handler handler = new ActivityHandler(this);

	private void updateCatalogButtons() {
		if (isFinishing()) return;
		// The three buttons read entries 0 to 2, so a catalog with fewer than three entries leaves
		// the buttons unchanged and loads no list.
		if (catalogList!= null && catalogList.size() > 2) {
		WXListItem category = catalogList.get(0);
		firstCatalogButton.setText(category.getTitle());
		category = catalogList.get(1);
		secondCatalogButton.setText(category.getTitle());
		category = catalogList.get(2);
		thirdCatalogButton.setText(category.getTitle());
		// Starts on the first tab, the same as tapping the first button.
		listIndex ="1";
		  loadBookList();
	     }
		}
	
	private void openBook(WXListItem item) {
		if (item != null) {
			Intent intent = new Intent(context, H5Activity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", item.title);
			bundle.putString("url", item.url);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opening a book needs the network, so a tap while offline only shows a toast.
		if (!NetworkUtils.isNetworkAvailable(context)) {
			GlobalToast.showMessage(context, "请连接网络");
			return;
		}
		WXListItem item = bookList.get(position);
		if (item != null) {
		    item.categoryId=categoryId;
			openBook(item);
		}
		
	}

	private void refreshList() {
		if (bookList != null && !isFinishing()) {
			// A new adapter is built on each refresh, with categoryId as the cover image path, so
			// covers come from the same base as the XML files.
			BookListAdapter adapter = new BookListAdapter(context, bookList,categoryId);
			listView.setAdapter(adapter);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same keys that initData reads, so a recreated activity reloads the same
		// category.
		outState.putString("id", categoryId);
		outState.putString("title", title);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the lists also empties any adapter built on them, and once bookList is null,
		// refreshList does nothing.
		clearData();
	}

	private void loadCatalog() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// With a categoryId of base, this requests base/catelog.xml, since
					// File.separator is a slash on Android.
					String surl = categoryId + File.separator+ "catelog.xml";
					URL url = new URL(surl);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Connecting and each read are bounded, to 5 seconds.
					conn.setConnectTimeout(5 * 1000);
					conn.setReadTimeout(5 * 1000);
					conn.setRequestMethod("GET");
					// Only HTTP 200 with a non-empty result counts as success. A non-200 code, an
					// empty list, or any exception, including a null list failing at size(), falls
					// through to MSG_ERROR.
					if (conn.getResponseCode() == 200) {
						InputStream inStream = conn.getInputStream();
						try {
							catalogList = WxXmlParser.parseCatalog(inStream);
						} finally {
							inStream.close();
						}
						if (catalogList.size() > 0) {
							sendMessage(MSG_CATALOG_READY);
							return;
						} 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				sendMessage(MSG_ERROR);
			}
		}).start();
	}

	private void loadBookList() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// With listIndex 2 and a categoryId of base, this requests base/list2.xml.
					String surl = categoryId + File.separator+"list" +listIndex+".xml";
					URL url = new URL(surl);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5 * 1000);
					conn.setReadTimeout(5 * 1000);
					conn.setRequestMethod("GET");
					if (conn.getResponseCode() == 200) {
						InputStream inStream = conn.getInputStream();
						try {
							bookList = WxXmlParser.parseBookList(inStream);
						} finally {
							inStream.close();
						}
						// Success returns early, so every other path reaches the error message
						// below.
						if (bookList.size() > 0) {
							sendMessage(MSG_LIST_READY);
							return;
						} 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				sendMessage(MSG_ERROR);
			}
		}).start();
	}

	private void clearData() {
		if (bookList != null) {
			bookList.clear();
		}
		bookList = null;
		if (catalogList != null) {
			catalogList.clear();
		}
		catalogList = null;
	}

	private void sendMessage(int msgId) {
		if (isFinishing()) {
			return;
		}
		Message msg = new Message();
		msg.what = msgId;
		handler.sendMessage(msg);
	}

	@Override
	protected void initView() {
		headLeftImage = (ImageView) findViewById(R.id.head_left);
		headRightImage = (ImageView) findViewById(R.id.head_right);
		TextView titleText = (TextView) findViewById(R.id.head_title);
		listView = (ListView) findViewById(R.id.listView);

		titleText.setText(title);
		
		firstCatalogButton =(Button) findViewById(R.id.catelgoButton0);
		secondCatalogButton =(Button) findViewById(R.id.catelgoButton1);
		thirdCatalogButton =(Button) findViewById(R.id.catelgoButton2);
		
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		Bundle bundle = null;
		// Saved state takes priority over the intent extras; with neither, categoryId and title
		// stay null.
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
			categoryId = bundle.getString("id");
			title = bundle.getString("title");

		} else {
			bundle = this.getIntent().getExtras();
			if (bundle != null) {
				categoryId = bundle.getString("id");
				title = bundle.getString("title");
			}
		}
	}

	@Override
	protected void initVariables() {
	}

	@Override
	protected void loadData() {
		headRightImage.setVisibility(View.VISIBLE);
		headRightImage.setImageResource(R.drawable.title_btn_promotion);
		// Only the catalog is fetched here; the first book list follows once the catalog message
		// arrives.
		loadCatalog();
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.wx_list_activity);
	}

	@Override
	protected void setListener() {
		headLeftImage.setOnClickListener(this);
		headRightImage.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		firstCatalogButton.setOnClickListener(this);
		secondCatalogButton.setOnClickListener(this);
		thirdCatalogButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		// Each catalog button selects list file 1, 2 or 3 and reloads it; the list view refreshes
		// when MSG_LIST_READY arrives.
		case R.id.catelgoButton0:
			listIndex ="1";
			loadBookList();
			break;	
		case R.id.catelgoButton1:
			listIndex ="2";
			loadBookList();
			break;
		case R.id.catelgoButton2:
			listIndex ="3";
			loadBookList();
			break;
		default:
			break;
		}
	}
}
