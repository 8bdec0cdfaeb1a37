package com.mibevel.PrimaryClassPhone.test.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.utils.StringUtils;

/**
 * 题目图片全屏查看页面。
 * 通过 Intent 传递图片 URL，使用 ImageLoader 加载显示，
 * 点击顶部区域即可关闭页面。
 */
public class TestQuestionImageActivity extends BaseActivity {

    private ImageView questionImageView;
    private View topView;

    @Override
    protected void findViews() {
        questionImageView = (ImageView) findViewById(R.id.questionImage);
        topView = findViewById(R.id.topView);
    }

    @Override
    protected void initParams(Bundle savedInstanceState) {
        // 无需恢复额外状态，URL 通过 Intent 获取
    }

    @Override
    protected void initData() {
        // 初始化无需额外数据
    }

    /** 使用 ImageLoader 加载题目图片，URL 无效时关闭页面 */
    @Override
    protected void initViews() {
        ImageLoader mImageLoader = ImageLoader.getInstance();
        // The builder enables both memory and disk caching for this display.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
                .build();
        String tImage = getIntent().getStringExtra("url");
        // The scheme test uses contains, so the marker may appear anywhere in the string, not only
        // at the start.
        if(StringUtils.isNotEmpty(tImage)&&(tImage.contains("http://")||tImage.contains("https://"))) {
            // If displayImage throws, the exception is printed and the page stays open.
            try {
                mImageLoader.displayImage(tImage, questionImageView, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            onBackPressed();
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.test_scale_activity);
    }

    @Override
    protected void setListeners() {
        topView.setOnClickListener(this);
    }

    /** 点击顶部区域关闭页面 */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.topView:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
