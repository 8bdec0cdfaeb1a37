/*
 * Lets the user crop a camera photo or a gallery pick inside a fixed square frame, then writes the
 * crop as a JPEG and hands its path back to the caller. The base class drives setup: the layout is
 * set, the views are looked up and the screen size is read. Then setupViews configures the crop
 * view before loadImageFromIntent reads the "type" extra and fills it. The decoded bitmap is kept
 * in a field so onDestroy can recycle it. The confirm button runs saveCroppedImage, which returns
 * RESULT_OK with a "path" extra, or RESULT_CANCELED when cropping or saving throws, and then
 * closes the screen.
 */
package com.mibevel.PrimaryClassPhone.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.user.cropper.CropImageView;
import com.utils.BitmapLoader;
import com.utils.BitmapUtils;
import com.utils.ScreenUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 图片剪切界面
 */
public class CropImageActivity extends BaseActivity {

    /**
     * Bundle keys under which the aspect ratio is kept across a saved instance state.
     */
    private final static String ASPECT_RATIO_X_KEY = "ASPECT_RATIO_X";
    private final static String ASPECT_RATIO_Y_KEY = "ASPECT_RATIO_Y";

    /**
     * Both sides are 10, so the ratio given to the crop view is 1:1.
     */
    private int aspectRatioX = 10; // 宽度尺寸
    private int aspectRatioY = 10; // 高度尺寸

    /**
     * Values of the "type" extra that loadImageFromIntent checks; a missing or other value loads
     * nothing.
     */
    public final static String SOURCE_GALLERY = "gallery";
    public final static String SOURCE_CAMERA = "camera";

    /**
     * Request codes shared with the calling screen, whose onActivityResult tells the gallery,
     * camera and crop steps apart by them.
     */
    public final static int REQUEST_GALLERY = 28;
    public final static int REQUEST_CAMERA = 9528;
    public final static int REQUEST_CROP = 958;


    private TextView titleText;//标题
    private ImageView leftButton;
    private ImageView rightButton;
    private int screenWidth;
    private int screenHeight;
    /**
     * Image shown in the crop view, owned by this screen and recycled in onDestroy.
     */
    private Bitmap bitmap;

    private CropImageView cropImageView;


    @Override
    protected void initState(Bundle savedInstanceState) {
    }

    @Override
    protected void initViews() {
        titleText = (TextView) findViewById(R.id.head_title);
        leftButton = (ImageView) findViewById(R.id.head_left);
        rightButton = (ImageView) findViewById(R.id.head_right);
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
    }

    @Override
    protected void initData() {

        // The screen size is read before setupViews runs, because loadImageFromIntent caps decoded
        // images at 80% of it.
        screenWidth = ScreenUtils.getScreenWidth(this);
        screenHeight = ScreenUtils.getScreenHeight(this);

    }

    @Override
    protected void setupViews() {
        titleText.setText("编辑图片");
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.drawable.title_btn_ok);


        // With the ratio fixed to aspectRatioX:aspectRatioY, the crop frame stays square however
        // the user drags it.
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setAspectRatio(aspectRatioX, aspectRatioY);
        cropImageView.setGuidelines(0);

        // This must come after the crop view is configured, since it sets the bitmap and the
        // rotation on that view.
        loadImageFromIntent();

    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.crop_layout);
    }

    @Override
    protected void initListeners() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.head_left://标题栏左方按钮
                onBackPressed();
                break;
            case R.id.head_right://标题栏右方按钮
                saveCroppedImage();
                break;

            default:
                break;
        }
        // super.onClick runs for every click, after the local handling.
        super.onClick(v);
    }

    private void saveCroppedImage() {

        Bitmap newBitmap = null;
        // The file name is fixed, so each save overwrites the previous crop in the image
        // directory.
        String path = StorageUtils.getImageDir() + File.separator
                + "cropTemp.jpg";
        try {

            Bitmap bitmap = cropImageView.getCroppedImage();
            int minWidth = bitmap.getWidth();
            // 宽度过大时先缩小到 80% 再保存
            if (minWidth >= 1280) {
                // Example: a crop 1600 px wide is scaled by 0.8 to 1280 px before saving, while
                // one 1279 px wide is saved at full size.
                newBitmap = BitmapUtils.scale(bitmap, 0.8f, 0.8f);
                BitmapUtils.saveJpeg(newBitmap, path, 100);
            } else {
                BitmapUtils.saveJpeg(bitmap, path, 100);
            }
            // 释放图片
            if (!bitmap.isRecycled()) {
                // The cropped bitmap is not needed once it has been written, so its memory is
                // freed right away.
                bitmap.recycle();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception gives RESULT_CANCELED with no data Intent, so the caller must handle a
            // null Intent.
            this.setResult(RESULT_CANCELED);
            this.onBackPressed();
            return;
        }


        // RESULT_OK and the path are returned only when cropping and saving did not throw above.
        Intent data = new Intent();
        Bundle extras = new Bundle();
        extras.putString("path", path);
        data.putExtras(extras);
        this.setResult(RESULT_OK, data);
        this.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where loadImageFromIntent returned early without decoding
        // anything.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        System.gc();
    }

    private void loadImageFromIntent() {

        // Camera images are read from the file named by the "path" extra. Gallery images come from
        // the picker's result Intent, passed whole as the "intent" extra. If no bitmap comes out
        // of either branch, the screen closes.
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        if (StringUtils.isEmpty(type)) {
            return;
        }
        BitmapLoader loader = BitmapLoader.getInstance();
        // Example: on a 1080 x 1920 screen, decoding is capped at 864 x 1536, because the cast
        // truncates any fraction.
        loader.setMaxSize((int) (screenWidth * 0.8), (int) (screenHeight * 0.8));
        int degree = 0;
        if (type.equals(SOURCE_CAMERA)) {
            String path = intent.getStringExtra("path");
            try {
                degree = BitmapLoader.getRotationDegree(path);
                bitmap = loader.loadFromFile(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (type.equals(SOURCE_GALLERY)) {
            try {
                Intent extras = intent.getParcelableExtra("intent");
                Uri fileUri = extras.getData();
                Bundle extrass = extras.getExtras();
                if (extrass != null) {
                    // An inline bitmap in the "data" extra takes priority, and the URI is decoded
                    // only when that bitmap is absent.
                    bitmap = (Bitmap) extrass.get("data");
                    if (bitmap == null && fileUri != null) {
                        degree = BitmapUtils.getRotationDegree(context, fileUri);
                        bitmap = loader.loadFromUri(fileUri, this);
                    }
                } else if (fileUri != null) {
                    degree = BitmapUtils.getRotationDegree(context, fileUri);
                    bitmap = loader.loadFromUri(fileUri, this);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (bitmap != null) {
            cropImageView.setImageBitmap(bitmap);
        }
        // The rotation is applied after the bitmap is set. degree stays 0 for an inline gallery
        // bitmap, so such a bitmap is never rotated.
        if (degree != 0) {
            cropImageView.rotateImage(degree);

        }
        if (bitmap == null) {
            // No result is set here, so the caller receives Android's default RESULT_CANCELED.
            onBackPressed();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // These read back the pair written in onSaveInstanceState; getInt yields 0 for a missing
        // key.
        aspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X_KEY);
        aspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y_KEY);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putInt(ASPECT_RATIO_X_KEY, aspectRatioX);
        bundle.putInt(ASPECT_RATIO_Y_KEY, aspectRatioY);
    }

}
