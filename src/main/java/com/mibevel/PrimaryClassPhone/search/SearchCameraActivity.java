/*
 * Opens the camera when the screen resumes, shows its preview on the surface and releases it when
 * the screen pauses. A tap on the take button takes one picture. The JPEG is written to the search
 * directory under the current millisecond count, recorded in the search history under the stored
 * uid, and then the result screen is started with that name. If the write fails, the screen stays
 * open for another try.
 */
package com.mibevel.PrimaryClassPhone.search;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.base.BaseActivity;
import com.base.SpUtil;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.data.history.HistoryStore;
import com.view.ToastUtil;

import common.util.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** 拍照: a photo of the question, saved as <search dir>/<millis>.jpg, then the result screen. */
public class SearchCameraActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PictureCallback {
    private SurfaceView previewView;
    private View takeButton;
    private Camera camera;

    @Override
    protected void setLayout() {
        setContentView(R.layout.photo_camera_activity);
    }

    @Override
    protected void bindViews() {
        previewView = findViewById(R.id.previewView);
        takeButton = findViewById(R.id.takeButton);
    }

    @Override
    protected void bindListeners() {
        previewView.getHolder().addCallback(this);
        takeButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened again on each resume because onPause releases it. Camera.open()
        // returns null when the device has no back-facing camera.
        camera = Camera.open();
        if (camera == null) {
            ToastUtil.show(activity, "没有找到摄像头");
            finish();
        } else if (previewView.getHolder().getSurface() != null && previewView.getHolder().getSurface().isValid()) {
            surfaceCreated(previewView.getHolder());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The camera is released on each pause so other apps can open it; the field is set to
            // null so a tap can't reach the released camera.
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.takeButton && camera != null) {
            // The button stays disabled until the picture callback runs, so a second tap can't
            // start another capture. It is enabled again only when saving fails, because success
            // leaves the screen.
            takeButton.setEnabled(false);
            camera.takePicture(null, null, this);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The millisecond count is the file's name, without ".jpg", in both the history and the
        // extra; for example 1234567890123 is written as 1234567890123.jpg.
        String fileName = String.valueOf(System.currentTimeMillis());
        try (FileOutputStream out = new FileOutputStream(PathUtil.getSearchDir() + File.separator + fileName + ".jpg")) {
            out.write(data);
        } catch (IOException e) {
            ToastUtil.show(activity, "保存照片失败");
            // The preview stops after takePicture, so it must be started again for the user to
            // retry.
            camera.startPreview();
            takeButton.setEnabled(true);
            return;
        }
        // The history record is added only after the file was written.
        HistoryStore.addRecord(fileName, SpUtil.getInstance().getString("uid"));
        Intent intent = new Intent(activity, SearchResultActivity.class);
        intent.putExtra("fileName", fileName);
        startActivity(intent);
        finish();
    }
}
