/*
 * Shows the about screen: a header with a back button and title, the app version, a company text,
 * and a button that opens the feedback screen. initViews looks up the views, initData fills them
 * and initListeners routes both clickable views to onClick, so the views must be found before data
 * or listeners are set. A permission helper collects ungranted permissions and asks for them under
 * request code 0, and onRequestPermissionsResult matches that code.
 */
package com.mibevel.PrimaryClassPhone.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.util.AppUtils;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;

import java.util.List;

/**
 * 关于我们
 */
public class AboutActivity extends BaseActivity {

    private TextView versionText;

    private ImageView headLeftImage;
    private TextView titleText;

    private Button callButton;

    private TextView infoText;

    @Override
    protected void initViews() {
        versionText = (TextView) findViewById(R.id.tv_version);

        headLeftImage = (ImageView) findViewById(R.id.head_left);
        titleText = (TextView) findViewById(R.id.head_title);

        callButton = (Button) findViewById(R.id.callButton);

        infoText = (TextView) findViewById(R.id.infoTextView);
    }

    @Override
    protected void initOptional() {

    }

    @Override
    protected void initData() {

        titleText.setText("关于我们");

        String version = AppUtils.getVersionName(context);
        // The version name from AppUtils is put into the version_info format string, so the text
        // and wording come from resources and only the number comes from the installed package.
        versionText.setText(String.format(getResources().getString(R.string.version_info), version));

        infoText.setText(R.string.about_company_info);

        // Only the label is set here; the click on this button is handled in onClick, which opens
        // the feedback screen.
        callButton.setText("咨询电话：13800000000");

    }

    @Override
    protected void initExtras(Bundle bundle) {

    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.about_activity_layout);
    }

    @Override
    protected void initListeners() {
        headLeftImage.setOnClickListener(this);
        callButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both listeners point at this activity, so the view id decides which action runs, and any
        // other id does nothing here.
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.callButton:

                openFeedback();

                break;
            default:
                break;
        }
        // Runs after every branch, so the base activity still sees each click, including the back
        // tap.
        super.onClick(v);
    }

    private void openFeedback() {
        // Hands control to the feedback SDK's own activity.
        FeedbackAPI.openFeedbackActivity();
    }

    private void requestMissingPermissions(String... permissions) {

        if (permissions == null) {
            return;
        }

        List<String> missingPermisisons =
                findUngrantedPermissions(permissions);

        if (missingPermisisons != null && missingPermisisons.size() > 0) {
            ActivityCompat.requestPermissions(context,
                    missingPermisisons.toArray(
                            new String[missingPermisisons.size()]), 0);
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 0, the one used when asking for missing permissions, is passed to
        // handlePermissionResult; other codes get only the superclass handling.
        if (requestCode == 0) {
            handlePermissionResult(grantResults);
        }
    }

}
