/*
 * Shows whether the app holds storage, camera and microphone permissions, as three checkboxes.
 * Tapping any of them does not request anything; it opens the system app-details page for this
 * package. onResume re-reads the real grant state each time the screen shows, so on return from
 * that page each box again matches the permission and not the toggle the tap caused.
 */
package com.mibevel.PrimaryClassPhone.user;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;

/**
 * 隐私设置界面
 */
public class SettingsActivity extends BaseActivity {

    private TextView titleText;
    private ImageView leftButton;
    private ImageView rightButton;
    private CheckBox cameraCheckBox;
    private CheckBox microphoneCheckBox;
    private CheckBox albumCheckBox;

    @Override
    protected void initState(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        leftButton = findViewById(R.id.head_left);
        rightButton = findViewById(R.id.head_right);
        titleText = findViewById(R.id.head_title);
        cameraCheckBox = findViewById(R.id.cameraCheckBox);
        microphoneCheckBox = findViewById(R.id.microphoneCheckBox);
        albumCheckBox = findViewById(R.id.albumCheckBox);

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setupViews() {
        // The right header button is hidden but keeps its layout space, and its click case below
        // does nothing.
        rightButton.setVisibility(View.INVISIBLE);
        titleText.setText("敏感权限设置");

    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.setting_activity);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.head_right:
                break;
            // All three boxes share one action, so it does not matter which one was tapped.
            case R.id.cameraCheckBox:
            case R.id.microphoneCheckBox:
            case R.id.albumCheckBox:
                openAppSettings(this);
                break;

            default:
                break;
        }
        super.onClick(v);
    }

    @Override
    protected void initListeners() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        microphoneCheckBox.setOnClickListener(this);
        cameraCheckBox.setOnClickListener(this);
        albumCheckBox.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from any Context, not just an Activity. The "package"
     * URI built from this app's package name selects its own details page.
     */
    public void openAppSettings(Context context) {
        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(i);
    }

    @Override
    protected void onResume() {
        // This runs on first display and on every return from the settings page, so the checked
        // state always comes from the granted permissions.
        super.onResume();
        // The album box reflects WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            //已经有权限
            albumCheckBox.setChecked(true);


        } else {
            albumCheckBox.setChecked(false);
        }
        // The camera box reflects CAMERA.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            //已经有权限
            cameraCheckBox.setChecked(true);


        } else {
            cameraCheckBox.setChecked(false);
        }
        // The microphone box reflects RECORD_AUDIO.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            //已经有权限
            microphoneCheckBox.setChecked(true);


        } else {
            microphoneCheckBox.setChecked(false);
        }
    }


}
