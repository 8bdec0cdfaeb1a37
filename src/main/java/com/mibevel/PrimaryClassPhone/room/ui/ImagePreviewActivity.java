/*
 * Shows one chat image message full-screen in a PhotoView. readExtras takes the ECMessage from the
 * "msg" Parcelable extra. initData needs that message and the views bound by findViews, and it
 * picks the image source by message direction: received images load from the remote URL through
 * Universal Image Loader, and sent ones are decoded from the local path. Only the left header
 * button acts, going back.
 */
package com.mibevel.PrimaryClassPhone.room.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.base.BaseActivity;
import com.util.BitmapUtils;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.room.photoview.PhotoView;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;

public class ImagePreviewActivity extends BaseActivity {
	private ECMessage message;
	private PhotoView photoView;
	protected ImageView headLeft;
	protected TextView headTitle;
	protected ImageView headRight;

	@Override
	protected void initData() {
		headRight.setVisibility(View.GONE);
		// With no message the screen keeps its header and shows no image.
		if (message != null) {
			headTitle.setText("查看图片");
			headRight.setVisibility(View.GONE);
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			// RGB_565 stores 2 bytes per pixel instead of 4, so a 1000x1000 image needs about 2 MB
			// rather than 4 MB.
			builder.bitmapConfig(Bitmap.Config.RGB_565);
			builder.cacheInMemory(true);
			builder.imageScaleType(ImageScaleType.EXACTLY);
			builder.showImageForEmptyUri(R.drawable.pic_thumb_bg);
			builder.showImageOnFail(R.drawable.pic_thumb_bg);
			DisplayImageOptions options = builder.build();
			// The cast requires an image body; any other body type throws ClassCastException here.
			ECImageMessageBody imgBody = (ECImageMessageBody) message.getBody();
			if (message.getDirection().equals(ECMessage.Direction.RECEIVE)) {

				ImageLoader.getInstance().displayImage(imgBody.getRemoteUrl(), photoView, options, null);

			} else {
				// Sent images are already on the device, so no network load is made for them.
				photoView.setImageBitmap(BitmapUtils.loadBitmap(imgBody.getLocalUrl(), 0));
			}

		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.photo_activity_layout);
	}

	@Override
	protected void readExtras() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			message = bundle.getParcelable("msg");
		}
	}

	@Override
	protected void findViews() {
		headLeft = (ImageView) findViewById(R.id.head_left);
		headTitle = (TextView) findViewById(R.id.head_title);
		headRight = (ImageView) findViewById(R.id.head_right);
		photoView = (PhotoView) findViewById(R.id.image);
	}

	@Override
	protected void bindListeners() {
		headLeft.setOnClickListener(this);
		headRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		}
	}

}
