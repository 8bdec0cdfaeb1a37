/*
 * Lets the user pick one filter from three category tabs (edition, subject, grade) and hands it
 * back to the goods store screen. initData restores the last tab and the three ids from
 * PreferenceUtil, and loadData opens that tab. Each selectX method refills the shared items list
 * from its source, records the tab, refreshes the adapter and recolours the buttons. Tapping a row
 * keeps only that tab's id, blanks the other two, saves the tab, and finishWithResult returns all
 * three ids. The back key and the header icons also finish through finishWithResult, returning the
 * ids unchanged.
 */
package com.mibevel.PrimaryClassPhone.goods;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.BaseActivity;
import com.base.PreferenceUtil;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.data.category.EditionSource;
import com.mibevel.PrimaryClassPhone.data.category.GradeSource;
import com.mibevel.PrimaryClassPhone.data.category.SubjectSource;
import com.mibevel.PrimaryClassPhone.goods.adapter.CategoryAdapter;

import app.db2.Edition;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品多维分类
 */
public class GoodsCategoryActivity extends BaseActivity {
	/**
	 * Preference key for the last chosen tab code. initData reads it and onItemClick writes it.
	 */
	private static final String VIEW_TAG_KEY = "VIEW_TAG";

	/** Handler */
	private final Handler handler = new ActivityHandler(this);

	/**
	 * Tab codes are strings so they can be stored in preferences and used as switch labels. Any
	 * other saved value falls to the subject tab in loadData.
	 */
	private static final String TAB_EDITION = "1", TAB_SUBJECT = "2", TAB_GRADE = "3";
	private String currentTab, subjectId, editionId, gradeId;
	/**
	 * One list instance is shared by all tabs and the adapter. Each selectX clears and refills it,
	 * so notifyDataSetChanged is enough, and onItemClick indexes it by row position.
	 */
	private List<Edition> items;

	/**
	 * Sources are created lazily the first time their tab opens and are released in onDestroy.
	 */
	private SubjectSource subjectSource;
	private EditionSource editionSource;
	private GradeSource gradeSource;

	private ImageView leftIcon, rightIcon;
	private Button subjectButton, editionButton, gradeButton;
	private ListView categoryListView;

	/** 分类列表适配器 */
	private CategoryAdapter categoryAdapter;

	@Override
	protected void setLayout() {
		setContentView(R.layout.goods_category_activity);
	}

	@Override
	protected void initData() {
		// 初始化信息
		currentTab = PreferenceUtil.getInstance().get(VIEW_TAG_KEY);
		// Ids read under the same keys that finishWithResult puts in its bundle. They mark the
		// highlighted row through refreshList and are returned unchanged if no row is picked.
		subjectId = PreferenceUtil.getInstance().get("subjectID");
		editionId = PreferenceUtil.getInstance().get("editionID");
		gradeId = PreferenceUtil.getInstance().get("gradeID");
		items = new ArrayList<Edition>();
	}

	@Override
	protected void loadData() {
		// For example, a saved "3" opens the grade tab, while an empty or unknown value opens the
		// subject tab.
		switch (currentTab) {
		case TAB_EDITION:
			selectEdition();
			break;
		case TAB_SUBJECT:
			selectSubject();
			break;
		case TAB_GRADE:
			selectGrade();
			break;
		default:
			selectSubject();
		}
	}

	@Override
	protected void initView() {
		leftIcon = (ImageView) findViewById(R.id.head_left);
		rightIcon = (ImageView) findViewById(R.id.head_right);
		rightIcon.setVisibility(View.GONE);
		((TextView) findViewById(R.id.head_title)).setText("分类查找");

		categoryListView = (ListView) findViewById(R.id.categoryListView);
		subjectButton = (Button) findViewById(R.id.subjectButton);
		editionButton = (Button) findViewById(R.id.editionButton);
		gradeButton = (Button) findViewById(R.id.gradeButton);
	}

	@Override
	protected void initListener() {
		// Header icons go to this activity's own onClick override below, which finishes with a
		// result.
		leftIcon.setOnClickListener(activity);
		rightIcon.setOnClickListener(activity);
		subjectButton.setOnClickListener(subjectTabListener);
		editionButton.setOnClickListener(editionTabListener);
		gradeButton.setOnClickListener(gradeTabListener);
		categoryListView.setOnItemClickListener(itemClickListener);
	}

	/** 刷新listView */
	private void refreshList() {
		// Chooses the id for the active tab as the adapter's selectedId. On the grade tab gradeId
		// is used; if the tab matches no case, subjectId stays.
		String currentSelected = subjectId;
		switch (currentTab) {
		case TAB_SUBJECT:
			currentSelected = subjectId;
			break;
		case TAB_EDITION:
			currentSelected = editionId;
			break;
		case TAB_GRADE:
			currentSelected = gradeId;
			break;
		}

		// The adapter is built once over items. Later refreshes only update selectedId and notify,
		// because the list contents changed in place.
		if (categoryAdapter == null) {
			categoryAdapter = new CategoryAdapter(activity, items);
			categoryAdapter.selectedId = currentSelected;
			categoryListView.setAdapter(categoryAdapter);
		} else {
			categoryAdapter.selectedId = currentSelected;
			categoryAdapter.notifyDataSetChanged();
		}
	}

	// category button view listeners
	private android.view.View.OnClickListener subjectTabListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicking the tab that is already active does nothing, so the list is not reloaded.
			if (!currentTab.equals(TAB_SUBJECT)) {
				selectSubject();
			}
		}
	};

	private android.view.View.OnClickListener editionTabListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!currentTab.equals(TAB_EDITION)) {
				selectEdition();
			}
		}
	};

	private android.view.View.OnClickListener gradeTabListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!currentTab.equals(TAB_GRADE)) {
				selectGrade();
			}
		}
	};

	// category item click listeners
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			Edition categoryItem = items.get(index);

			// Only one dimension survives. For example, a row picked on the subject tab sets
			// subjectId to its id and empties editionId and gradeId, so the store receives a
			// single filter.
			switch (currentTab) {
			case TAB_EDITION:
				editionId = categoryItem.getId();
				subjectId = "";
				gradeId = "";
				break;
			case TAB_SUBJECT:
				subjectId = categoryItem.getId();
				editionId = "";
				gradeId = "";
				break;
			case TAB_GRADE:
				gradeId = categoryItem.getId();
				editionId = "";
				subjectId = "";
				break;
			}

			// 保存选择情况
			PreferenceUtil.getInstance().put(VIEW_TAG_KEY, currentTab);

			// 返回更新信息
			finishWithResult();
		}
	};

	/** Tab-edition */
	private void selectEdition() {
		// Clearing first makes loadItems fill an empty list instead of adding to the previous
		// tab's rows.
		items.clear();
		if (editionSource == null) {
			editionSource = new EditionSource();
		}
		editionSource.loadItems(items);

		// currentTab must be set before refreshList, which reads it to choose the selected id.
		currentTab = TAB_EDITION;
		refreshList();

		subjectButton.setTextColor(getResources().getColor(R.color.main_tab_text_unselected));
		gradeButton.setTextColor(getResources().getColor(R.color.main_tab_text_unselected));
		editionButton.setTextColor(getResources().getColor(R.color.main_tab_text_selected));
	}

	/** Tab-subject */
	private void selectSubject() {
		items.clear();
		if (subjectSource == null) {
			subjectSource = new SubjectSource();
		}
		subjectSource.loadItems(items);

		currentTab = TAB_SUBJECT;
		refreshList();

		editionButton.setTextColor(getResources().getColor(R.color.main_tab_text_unselected));
		gradeButton.setTextColor(getResources().getColor(R.color.main_tab_text_unselected));
		subjectButton.setTextColor(getResources().getColor(R.color.main_tab_text_selected));
	}

	/** Tab-grade */
	private void selectGrade() {
		items.clear();
		if (gradeSource == null) {
			gradeSource = new GradeSource();
		}
		gradeSource.loadItems(items);

		currentTab = TAB_GRADE;
		refreshList();

		subjectButton.setTextColor(getResources().getColor(R.color.main_tab_text_unselected));
		editionButton.setTextColor(getResources().getColor(R.color.main_tab_text_unselected));
		gradeButton.setTextColor(getResources().getColor(R.color.main_tab_text_selected));
	}

	/** 返回 */
	private void finishWithResult() {
		// The result carries all three ids, blank ones included, under the keys initData reads.
		// The caller receives result code 200.
		Intent data = new Intent(activity, GoodsStoreActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("editionID", editionId);
		bundle.putString("gradeID", gradeId);
		bundle.putString("subjectID", subjectId);
		data.putExtras(bundle);
		setResult(200, data);
		// setResult runs before onBackPressed so the result is in place when the screen closes.
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the sources; the selectX methods would recreate them if needed.
		subjectSource = null;
		editionSource = null;
		gradeSource = null;
	}

	/** 静态管理Handler */
	private static class ActivityHandler extends Handler {
		/**
		 * A weak reference lets pending messages avoid holding the activity; handleMessage prints
		 * the message and acts only while the activity still exists.
		 */
		private final WeakReference<GoodsCategoryActivity> activityRef;

		public ActivityHandler(GoodsCategoryActivity activity) {
			activityRef = new WeakReference<GoodsCategoryActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			GoodsCategoryActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				}
			}
		}
	}

	/** 点击事件 */
	@Override
	public void onClick(View v) {
		// Both header icons end the same way and return the current ids. super.onClick then runs
		// for every click.
		switch (v.getId()) {
		case R.id.head_left:
			finishWithResult();
			break;
		case R.id.head_right:
			finishWithResult();
			break;
		}
		super.onClick(v);
	}

	/** 按键监听 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the current ids through finishWithResult. The method returns false for
		// every key, back included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
		}
		return false;
	}
}
