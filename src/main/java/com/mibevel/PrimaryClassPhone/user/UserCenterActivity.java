/*
 * Shows the signed-in parent's nickname, phone number and avatar, and routes taps to account
 * actions: the agreement page, course history, password reset, logout, about, version check, and
 * editing the nickname or avatar. The avatar flow chains screens by request code. A gallery pick
 * or camera shot goes to CropImageActivity. Its saved crop is shrunk, passed through
 * toAvatarBitmap, saved as a PNG named after the username, displayed, and uploaded by
 * UploadAvatarTask. A "200" upload result triggers updateUserProfile, which clears the cached
 * server copy. Account data comes from the AppConfig keys "nickname", "username" and "uid".
 * MyApplication.isInitialized decides whether a tap on the profile edits it or opens the login
 * screen.
 */
package com.mibevel.PrimaryClassPhone.user;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.login.LoginActivity;
import com.mibevel.PrimaryClassPhone.login.RegisterActivity;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.main.ui.WebViewActivity;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.BitmapLoader;
import com.utils.BitmapUtils;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;

import request.ProfileRequest;

import app.version.VersionRequest;

import app.log.Log;

import data.UserDao;
import data.UserProfile;

import okhttp3.Call;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * 个人中心界面
 */
public class UserCenterActivity extends BaseActivity {


    private TextView titleText;
    private ImageView leftButton;
    private TextView nickNameText;
    private TextView mobileText;
    private ImageView avatarImageView;

    /**
     * Clickable rows of the layout; each is routed through onClick by its view id.
     */
    private View privacyView;//用户协议与隐私政策
    private View buyView;//购课记录
    private View exitView;//退出
    private View aboutView;//关于
    private View passwordView;//修改密码
    private View updateView;//版本更新

    /**
     * Holds the text typed in the nickname dialog for submitNickname. It is stored in AppConfig
     * only after the server accepts it.
     */
    private String newNickname;

    private String cameraImagePath;//相机拍摄图片保存路径


    /**
     * Kept so that onDestroy can cancel an upload that is still running.
     */
    private UploadAvatarTask uploadTask;


    /**
     * 启动相机来拍照
     */
    private void startCamera() {
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is named after the current time in milliseconds, so each shot gets its own name
        // under the image directory.
        File imageFule = new File(StorageUtils.getImageDir(), System.currentTimeMillis() + ".jpg");
        //此刻文件并没有真正的生成
        Uri imageFileUri = Uri.fromFile(imageFule);
        if (imageFileUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
        }
        // The path is stored before launch so onActivityResult can check whether the camera wrote
        // the file; onDestroy deletes that file.
        cameraImagePath = imageFule.getAbsolutePath();
        intent.putExtra("return-data", false);
        // The camera result returns under REQUEST_CAMERA, with no data of its own; the result is
        // the file at cameraImagePath.
        startActivityForResult(intent, CropImageActivity.REQUEST_CAMERA);
    }

    /**
     * 从相册挑选图片
     */
    private void pickImageFromGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.putExtra("return-data", false);
            startActivityForResult(intent, CropImageActivity.REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    private void showNicknameDialog() {

        // The text is read only when OK is pressed. Validation happens in submitNickname, so the
        // dialog closes even for an invalid entry.
        final EditText editText = new EditText(this);
        editText.setHint("请输入昵称");
        new AlertDialog.Builder(this).setTitle("设置昵称")
                .setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 点击"确定"按钮之后要触发的事件
                        newNickname = editText.getText().toString();
                        submitNickname();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    private void showAvatarDialog() {
        // Only the gallery is offered: the positive button dismisses the dialog and then opens the
        // picker.
        new AlertDialog.Builder(context).setTitle("设置头像")
                .setPositiveButton("相册",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                pickImageFromGallery();
                            }
                        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }


    private void openUserAgreement() {
        // 打开协议网页
        Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", "用户协议与隐私政策");
        // The page address comes from the REGISTER_AGREEMENT string resource, passed with a title
        // under the keys "title" and "url".
        bundle.putString("url", getResources().getString(R.string.REGISTER_AGREEMENT));
        intent.putExtras(bundle);

        startActivity(intent);
    }


    private void openCourseHistory() {
        Intent intent = new Intent(context, UserCouseHistoryActivity.class);
        startActivity(intent);
    }

    private void openLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        startActivity(intent);
    }

    private void openResetPassword() {
        Intent intent = new Intent(context, RegisterActivity.class);
        Bundle bundle = new Bundle();
        // The registration screen is opened with both flags true. Request code 105 has no case in
        // onActivityResult here, so its result reaches only the default branch.
        bundle.putBoolean("isFromLogin", true);
        bundle.putBoolean("isResetPassword", true);

        intent.putExtras(bundle);
        startActivityForResult(intent, 105);

    }

    private void refreshUserInfo() {
        // With no stored user, only the default avatar is set; the name and phone fields keep
        // their layout text.
        UserProfile user = UserDao.findLatestUser();
        if (user == null) {
            avatarImageView.setImageResource(R.drawable.avatar_big);
            return;
        }
        String uid = user.getUid();
        // An empty uid is treated like no user: only the default avatar is shown.
        if (!uid.equals("")) {
            // If the app is not initialized, the name line reads as a login prompt, and onClick
            // sends taps on it to the login screen.
            if (MyApplication.isInitialized) {
                String nickname = AppConfig.getInstance().getString("nickname");
                if (StringUtils.isNotEmpty(nickname)) {
                    nickNameText.setText(nickname);
                } else {
                    nickNameText.setText("设置昵称");
                }
            } else {
                nickNameText.setText("登录注册");
            }
            // The "username" value is the phone number shown here, and it also names both avatar
            // files, local and remote.
            String mobile = AppConfig.getInstance().getString("username");
            if (StringUtils.isNotEmpty(mobile)) {
                mobileText.setText(mobile);
            } else {
                mobileText.setText("");
            }
            String localPath = StorageUtils.getImageDir()
                    + File.separator + mobile + ".png";

            File f = new File(localPath);
            // A local PNG left by an earlier crop takes priority over the server copy, so no
            // network load happens when it exists.
            if (f.exists()) {
                avatarImageView.setImageBitmap(BitmapUtils.decodeFile(localPath, 0));
            } else {
                String sysmId = AppConfig.getInstance().getString("username");
                // The server avatar lives at IMAGE_URL + "/face/" + username + ".png".
                // updateUserProfile and the "200" branch build the same URL, and that branch
                // clears this URL from the cache.
                String url = getResources().getString(R.string.IMAGE_URL) + "/face/" + sysmId + ".png";
                if (StringUtils.isNotEmpty(url)) {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    // RGB_565 uses 2 bytes per pixel instead of 4, halving memory, but it has no
                    // alpha channel.
                    builder.bitmapConfig(Bitmap.Config.RGB_565);//设置图片的解码类型
                    builder.cacheInMemory(true);
                    builder.showImageForEmptyUri(R.drawable.avatar_big);
                    // Both an empty URI and a failed load fall back to the bundled avatar_big
                    // image.
                    builder.showImageOnFail(R.drawable.avatar_big);
                    builder.imageScaleType(ImageScaleType.EXACTLY);
                    DisplayImageOptions options = builder.build();
                    ImageLoader.getInstance().displayImage(url, avatarImageView, options,
                            new SimpleImageLoadingListener() {

                                @Override
                                public void onLoadingComplete(
                                        String imageUri,
                                        View view,
                                        Bitmap loadedImage) {
                                    // Once loading completes, the view gets toAvatarBitmap's
                                    // version in place of the plain bitmap the loader set.
                                    avatarImageView.setImageBitmap(BitmapUtils.toAvatarBitmap(loadedImage));
                                }

                                @Override
                                public void onLoadingStarted(String imageUri,
                                              View view) {

                                }
                            });
                } else {
                    avatarImageView.setImageResource(R.drawable.avatar_big);
                }
            }
        } else {
            avatarImageView.setImageResource(R.drawable.avatar_big);
        }
    }


    private void updateUserProfile() {
        // Sends the stored nickname and username, together with the server avatar URL, to the
        // profile endpoint. It is called only after an avatar upload returns "200". When offline,
        // nothing is sent and no message is shown.
        final String nickName = AppConfig.getInstance().getString("nickname");
        final String sysmId = AppConfig.getInstance().getString("username");
        final String imageUrl = getResources().getString(R.string.IMAGE_URL) + "/face/" + sysmId + ".png";
        if (NetworkUtils.isConnected(context)) {
            // Each request gets a fresh random long, turned into a string, as the key for
            // createRequestParams.
            final String randomKey = String.valueOf(new Random().nextLong());
            RequestParams params = MyApplication.createRequestParams(randomKey);
            String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
            final ProfileRequest request = new ProfileRequest(domain,
                    params, sysmId, nickName, imageUrl);

            HttpHelper.post(request.getUrl(), request.getParams(), tag, new ResponseCallback.StringCallback() {

                @Override
                public void onFailure(Call call, Exception e) {
                    GlobalToast.showMessage(context, "提交失败，请重试");
                }

                @Override
                public void onSuccess(String result, Call call) {
                    // A response to a call that was already cancelled is ignored.
                    if (call.isCanceled()) {
                        return;
                    }
                    JSONObject json = request.parseResponse(result);
                    // If the response cannot be parsed (null), nothing is shown.
                    if (json != null) {
                        String isSOk = json.optString("code");
                        if ("200".equals(isSOk)) {
                            String username = AppConfig.getInstance().getString("username");
                            String url = getResources().getString(R.string.IMAGE_URL) + "/face/" + username + ".png";
                            // Removing the disk-cache file for the avatar URL makes the next
                            // display fetch the new picture from the server.
                            File imageFile = ImageLoader.getInstance().getDiskCache().get(url);
                            if (imageFile.exists()) {
                                imageFile.delete();
                            }
                            MemoryCache cache = ImageLoader
                                    .getInstance().getMemoryCache();

                            // Matching memory keys are gathered first and removed in a second
                            // loop, so the cache is not changed while cache.keys() is being
                            // iterated. startsWith catches entries whose key extends the URL.
                            List<String> keys = new ArrayList<String>();
                            for (String key : cache.keys()) {
                                if (key.startsWith(url)) {
                                    keys.add(key);
                                }
                            }
                            for (String key : keys) {
                                cache.remove(key);
                            }

                            GlobalToast.showMessage(context, "设置头像成功");

                        } else {
                            // For any code other than "200", the server's "msg" text is shown as
                            // is.
                            String message = json.optString("msg");
                            GlobalToast.showMessage(context, message);
                        }
                    }
                }


            });


        }

    }

    private void uploadAvatar(String filepath) {
        // Nothing happens for an empty path or a file that does not exist. Otherwise a new task
        // replaces the stored one and gets the domain as params[0] and the file path as params[1].
        if (StringUtils.isNotEmpty(filepath)) {
            File f = new File(filepath);
            if (f.exists()) {
                String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
                uploadTask = new UploadAvatarTask(this);
                uploadTask.execute(domain, filepath);

            }

        }

    }

    private void checkVersion() {
        // Unlike the profile requests, this one does not check the network first; a failure shows
        // a retry message.
        RequestParams params = MyApplication.createRequestParams(String.valueOf(new Random().nextLong()));
        final VersionRequest request = new VersionRequest(
                getResources().getString(R.string.PRODUCTION_DOMAIN_URL), params);
        HttpHelper.get(request.requestVersion(), tag, new ResponseCallback.StringCallback() {

            @Override
            public void onFailure(Call call, Exception e) {
                GlobalToast.showMessage(context, "出问题了，请重试");
            }

            @Override
            public void onSuccess(String result, Call call) {
                if (call.isCanceled()) {
                    return;
                }
                // content and apk_url are there only when the server has a newer version.
                final HashMap<String, String> version = request.parseVersion(result);
                // Both a null map and a blank apk_url count as already being on the latest
                // version.
                if (version == null || StringUtils.isEmpty(version.get("apk_url"))) {
                    GlobalToast.showMessage(context, "已是最新版本");
                    return;
                }
                new AlertDialog.Builder(context).setTitle("版本更新")
                        .setMessage(version.get("content"))
                        .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The APK link is opened through ACTION_VIEW for whatever app
                                // handles that URI.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.get("apk_url"))));
                            }
                        })
                        .setNegativeButton("取消", null).show();
            }
        });
    }

    private void submitNickname() {
        // The empty check comes first, so a null nickname never reaches length(). Length counts
        // UTF-16 chars and only 2 to 5 pass. Example: "ab" is accepted, "a" is too short and
        // "abcdef" is too long.
        if (StringUtils.isEmpty(newNickname)) {
            GlobalToast.showMessage(context, "请输入昵称");
            return;
        }

        if (newNickname.length() < 2) {
            GlobalToast.showMessage(context, "昵称太短！");
            return;
        }

        if (newNickname.length() > 5) {
            GlobalToast.showMessage(context, "昵称太长！");
            return;
        }


        // The request carries the new nickname with the current username and avatar URL, the same
        // fields that updateUserProfile sends.
        if (NetworkUtils.isConnected(context)) {
            final String sysmId = AppConfig.getInstance().getString("username");
            final String imageUrl = getResources().getString(R.string.IMAGE_URL) + "/face/" + sysmId + ".png";
            final String randomKey = String.valueOf(new Random().nextLong());
            RequestParams params = MyApplication.createRequestParams(randomKey);
            String domain = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
            final ProfileRequest request = new ProfileRequest(domain,
                    params, sysmId, newNickname, imageUrl);


            HttpHelper.post(request.getUrl(), request.getParams(), tag, new ResponseCallback.StringCallback() {


                @Override
                public void onFailure(Call call, Exception e) {
                    GlobalToast.showMessage(context, "提交失败，请重试");
                }

                @Override
                public void onSuccess(String result, Call call) {
                    if (call.isCanceled()) {
                        return;
                    }
                    JSONObject json = request.parseResponse(result);
                    if (json != null) {
                        String isSOk = json.optString("code");
                        if ("200".equals(isSOk)) {
                            // The label and AppConfig change only on "200", so a rejected name
                            // leaves the old one in both.
                            nickNameText.setText(newNickname);
                            AppConfig.getInstance().putString("nickname", newNickname);
                            GlobalToast.showMessage(context, "设置昵称成功");

                        } else {
                            String message = json.optString("msg");
                            GlobalToast.showMessage(context, message);
                        }
                    }
                }


            });


        } else {
            // A nickname that passes validation while offline is dropped; the dialog text is not
            // kept for a retry.
            GlobalToast.showMessage(context, "请连接网络");
        }

    }


    @Override
    protected void initState(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        leftButton = (ImageView) findViewById(R.id.head_left);
        titleText = (TextView) findViewById(R.id.head_title);
        nickNameText = (TextView) findViewById(R.id.nickNameText);
        mobileText = (TextView) findViewById(R.id.mobileText);
        avatarImageView = (ImageView) findViewById(R.id.avatarImageView);
        exitView = findViewById(R.id.exitView);
        aboutView = findViewById(R.id.aboutView);
        passwordView = findViewById(R.id.pswView);
        updateView = findViewById(R.id.updateView);
        buyView = findViewById(R.id.buyView);
        privacyView = findViewById(R.id.privacyView);

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setupViews() {
        titleText.setText("家长中心");
        // Fills the name, phone and avatar once, during setup.
        refreshUserInfo();

    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.user_center_activity_layout);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.privacyView:
                openUserAgreement();
                break;
            case R.id.buyView:
                openCourseHistory();
                break;
            case R.id.pswView:
                // The reset screen starts and this screen closes in the same tap.
                openResetPassword();
                onBackPressed();
                break;
            case R.id.exitView:
                GlobalToast.showMessage(context, "注销成功");
                // Logout clears the init flag and deletes the stored user whose id is under "uid",
                // then closes the screen.
                MyApplication.isInitialized = false;
                UserDao.deleteUser(AppConfig.getInstance().getString("uid"));
                onBackPressed();
                break;
            case R.id.nickNameText:
            case R.id.mobileText:
                // Taps on the name or phone lead to the nickname dialog only when initialized;
                // otherwise they open login and close this screen.
                if (MyApplication.isInitialized) {
                    showNicknameDialog();
                } else {
                    openLogin();
                    onBackPressed();
                }
                break;
            case R.id.avatarImageView:
                // Avatar taps follow the same rule: the avatar dialog when initialized, otherwise
                // login and close.
                if (MyApplication.isInitialized) {
                    showAvatarDialog();
                } else {
                    openLogin();
                    onBackPressed();
                }
                break;
            case R.id.aboutView:
                startActivity(new Intent(context, AboutActivity.class));
                break;
            case R.id.updateView:
                checkVersion();
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    @Override
    protected void initListeners() {
        leftButton.setOnClickListener(this);
        exitView.setOnClickListener(this);
        aboutView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
        passwordView.setOnClickListener(this);
        buyView.setOnClickListener(this);
        updateView.setOnClickListener(this);
        avatarImageView.setOnClickListener(this);
        nickNameText.setOnClickListener(this);
        // Name and phone labels are clickable too, so either one opens the nickname flow.
        mobileText.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent in) {


        // Each case checks for its own data (the result Intent or the camera file), and none of
        // them checks resultCode.
        switch (requestCode) {

            case CropImageActivity.REQUEST_GALLERY:
                if (in == null) {
                    return;
                }
                Uri fileUri = in.getData();
                Bundle extrass = in.getExtras();
                // A gallery result must carry a URI or extras. The whole result Intent is
                // forwarded as the "intent" extra, which CropImageActivity's gallery branch
                // unpacks.
                if (extrass == null && fileUri == null) {
                    return;
                }

                Intent intent = new Intent(this, CropImageActivity.class);
                intent.putExtra("type", CropImageActivity.SOURCE_GALLERY);
                intent.putExtra("intent", in);
                startActivityForResult(intent, CropImageActivity.REQUEST_CROP);
                break;

            case CropImageActivity.REQUEST_CAMERA:
                if (StringUtils.isEmpty(cameraImagePath)) {
                    return;
                }
                // The camera returns no data, so the file existing at cameraImagePath is the only
                // sign that a photo was taken.
                if (!new File(cameraImagePath).exists()) {
                    return;
                }

                Intent cameraIntent = new Intent(this, CropImageActivity.class);
                cameraIntent.putExtra("path", cameraImagePath);
                cameraIntent.putExtra("type", CropImageActivity.SOURCE_CAMERA);
                startActivityForResult(cameraIntent,
                        CropImageActivity.REQUEST_CROP);
                break;

            case CropImageActivity.REQUEST_CROP:
                if (in == null) {
                    return;
                }
                // A crop that was cancelled or failed comes back with a null Intent and stops at
                // the check above.
                String path = in.getExtras().getString("path");
                if (StringUtils.isNotEmpty(path)) {
                    try {
                        BitmapLoader loader = BitmapLoader.getInstance();
                        // Decoding is capped at 100 x 100 before toAvatarBitmap. The PNG is named
                        // <username>.png in the image directory, the same file refreshUserInfo
                        // prefers.
                        loader.setMaxSize(100, 100);
                        Bitmap bitmap = loader.loadFromFile(path);
                        bitmap = BitmapUtils.toAvatarBitmap(bitmap);
                        String sysmId = AppConfig.getInstance().getString("username");
                        String localPath = StorageUtils.getImageDir()
                                + File.separator + sysmId + ".png";

                        // PNG is lossless, so the quality argument has no effect.
                        BitmapUtils.savePng(bitmap, localPath, 100);
                        Log.info(tag, "已生成头像图片" + localPath);
                        avatarImageView.setImageBitmap(BitmapUtils.decodeFile(localPath, 0));
                        // The upload starts only after the PNG is written, since uploadAvatar
                        // skips a missing file.
                        uploadAvatar(localPath);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        GlobalToast.showMessage(context, "设置头像失败，请重试");
                    }
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, in);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the camera output file is deleted here; the cropped JPEG and the avatar PNG stay.
        if (StringUtils.isNotEmpty(cameraImagePath)) {
            FileUtils.deleteRecursively(cameraImagePath);
        }

        cameraImagePath = null;
        context = null;

        if (uploadTask != null) {
            // cancel(true) asks the upload to stop. A cancelled AsyncTask reports through
            // onCancelled instead of onPostExecute, so updateUserProfile is not triggered.
            uploadTask.cancel(true);
        }
        uploadTask = null;
    }


    /**
     * Uploads the avatar PNG on a background thread, then calls updateUserProfile on the UI thread
     * when the result is "200". It holds the activity through a weak reference, so a running
     * upload does not keep a closed screen in memory.
     */
    private static class UploadAvatarTask extends AsyncTask<String, Integer, String> {

        private WeakReference<UserCenterActivity> activityRef;


        private UploadAvatarTask(UserCenterActivity activity) {
            this.activityRef = new WeakReference<UserCenterActivity>(activity);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String sysmId = AppConfig.getInstance().getString("username");
            // The endpoint is the domain plus "/file/ReceiveImage". The username is sent with the
            // file path, and the helper's result string is passed to onPostExecute unchanged.
            return BitmapUtils.uploadImage(params[0] + "/file/ReceiveImage", sysmId, params[1]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            if (isCancelled()) {
                return;
            }
            // If the activity has already been collected, the result is dropped.
            if (activityRef.get() != null) {
                // Only the exact string "200" counts as success; any other result ends the flow
                // without a message.
                if (result.equals("200")) {
                    activityRef.get().updateUserProfile();
                }
            }
        }
    }

}
