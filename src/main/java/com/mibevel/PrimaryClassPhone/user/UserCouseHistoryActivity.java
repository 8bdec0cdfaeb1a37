/*
 * Shows the current user's course purchase history in a list. initViewData sets the header title
 * and starts loadHistory, which fetches records over HTTP for the stored uid. The success callback
 * parses the response and hands a non-empty list to showRecords, which binds it to the ListView
 * through a BookListAdapter. The header's left button goes back, and every click is also passed to
 * the base class.
 */
package com.mibevel.PrimaryClassPhone.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.user.adapter.BookListAdapter;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.NetworkUtils;
import com.view.GlobalToast;

import api.HistoryRequest;
import app.content.BookRecord;
import okhttp3.Call;

import java.util.List;
import java.util.Random;

/**
 * 功能：历史记录
 */
public class UserCouseHistoryActivity extends BaseActivity {

	private TextView titleView;
	private ImageView leftButton, rightButton;
	private ListView listView;

	@Override
	protected void initLayout() {
		setContentView(R.layout.user_couse_history_activity);
	}

	@Override
	protected void initViews() {
		listView = (ListView) findViewById(R.id.listView);
		titleView = (TextView) findViewById(R.id.head_title);
		leftButton = (ImageView) findViewById(R.id.head_left);
		rightButton = (ImageView) findViewById(R.id.head_right);
	}

	@Override
	protected void initBundle(Bundle savedInstanceState) {
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initListeners() {
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	protected void initViewData() {
		titleView.setText("购课记录");
		loadHistory();
	}

	private void loadHistory() {
		// With no network the method returns without sending a request or showing a message, so
		// the list stays empty.
		boolean network = NetworkUtils.isNetworkAvailable(context);
		if (!network) {
			return;
		}
		RequestParams params = MyApplication
				.getRequestParams(String.valueOf(new Random().nextLong()));
		final String uid = AppConfig.getInstance().getString("uid");
		final String domainHeader = getResources().getString(
				R.string.PRODUCTION_DOMAIN_URL);
		final HistoryRequest request = new HistoryRequest(domainHeader, params, uid);

		HttpHelper.get(request.getUrl(), tag,
				new ResponseCallback.StringCallback() {

					@Override
					public void onFailure(Call call, Exception error) {
						// A cancelled call ends here silently, so cancelled requests never produce
						// a toast.
						if (call.isCanceled()){
							return;
						}

						GlobalToast.showMessage(context, "获取失败");
					}

					@Override
					public void onSuccess(String responseStr, Call call) {
						if (call.isCanceled()){
							return;
						}

						// A null result shows the no-records toast; an empty list still goes to
						// showRecords, which ignores it without any message.
						List<BookRecord> records = request.parseRecords(responseStr);
						if (records != null) {
							showRecords(records);
						} else {
							GlobalToast.showMessage(context,
									"没有查到购买记录！");
						}
					}
				});
	}

	private void showRecords(List<BookRecord> records) {
		// Returns early on null or empty input, so an empty result leaves the ListView without an
		// adapter.
		if (records == null || records.size() <= 0) {
			return;
		}
		BookListAdapter adapter = new BookListAdapter(context,
                records);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// Only the left header button is handled here; the right one, like every other click,
		// still reaches super.onClick.
		if (v.getId() == R.id.head_left) {
			onBackPressed();
		}
		super.onClick(v);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
