/*
 * Shows the shop web page through the inherited web view screen and offers to share it to WeChat
 * Moments. Each setup step calls the parent's version first, then retitles the header and wires
 * the right header image to a confirmation dialog. Confirming builds a webpage message with a
 * fixed title, description and logo thumbnail and sends it through the application's shared WeChat
 * API. Nothing is sent if that API is missing or WeChat is not installed.
 */
package com.mibevel.PrimaryClassPhone.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.main.ui.WebViewActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

/**
 * 微店网页，可分享到微信朋友圈
 */
public class WeiDianActivity extends WebViewActivity {

    @Override
    protected void initViews() {
        super.initViews();


    }

    @Override
    protected void initOptional() {
        super.initOptional();
    }

    @Override
    protected void initData() {

        // Runs the parent's data setup first, so the title set here replaces the one the parent
        // set.
        super.initData();

        titleText.setText("童趣微店");
        // The share icon starts hidden; its image and listener are still set, so making it visible
        // is enough to enable sharing.
        headRightImage.setVisibility(View.GONE);
        headRightImage.setImageResource(R.drawable.title_btn_promotion);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        headRightImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The parent handles the click first; only the right header image is then handled here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.head_right:

                showShareDialog();
                break;
            default:
                break;
        }
    }

    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("分享并截图发送至客服微信13900000000即可半价优惠");
        builder.setTitle("推广有礼");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Sharing starts only after the user confirms; the cancel button just closes the
                // dialog.
                shareToWeChat();

            }
        });

        builder.setNegativeButton("取消", null);

        builder.create().show();
    }

    private void shareToWeChat() {

        // Without a WeChat API object the share is skipped silently, and the same holds below when
        // WeChat is not installed.
        if (MyApplication.getWxApi() == null) {
            return;
        }

        if (MyApplication.getWxApi().isWXAppInstalled()) {

            WXWebpageObject webpage = new WXWebpageObject();

            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "童趣微店--专为孩子和父母精挑细选!";
            msg.description = "童趣微店--专为孩子和父母精挑细选!";
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_logo);
            msg.setThumbImage(thumb);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the transaction id, so requests sent at
            // different moments get different ids.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // The timeline scene posts to WeChat Moments rather than to a single chat.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            MyApplication.getWxApi().sendReq(req);
        }

    }

}
