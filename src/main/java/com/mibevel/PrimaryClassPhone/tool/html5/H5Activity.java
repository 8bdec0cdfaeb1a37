/*
 * Web view screen that reuses WebViewActivity and changes only its right title button: it gets an
 * icon and a click listener, but refreshView hides it.
 */
package com.mibevel.PrimaryClassPhone.tool.html5;

import android.view.View;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.ui.WebViewActivity;

/**
 * 此类覆盖基类公共功能,详见WebViewActivity文件
 */
public class H5Activity extends WebViewActivity {

	@Override
	protected void initView() {
		super.initView();
		rightButton.setImageResource(R.drawable.title_btn_promotion);
	}
	
	@Override
	protected void initData() {
		super.initData();
	}
	
	@Override
	protected void refreshView() {
		super.refreshView();
		// Runs after the base refresh, so the button stays hidden even if the base class shows it.
		rightButton.setVisibility(View.GONE);
	}
	
	@Override
	protected void setListeners() {
		super.setListeners();
		rightButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		v.getId();
	}
}
