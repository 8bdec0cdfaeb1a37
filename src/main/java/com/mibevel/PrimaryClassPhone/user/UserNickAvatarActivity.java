/*
 * Lets the user set a nickname and an avatar image. The nickname is taken from the edit field by
 * the confirm button or the keyboard's done/enter action, length-checked, then posted with an
 * avatar URL built from the username; on success it is stored and the screen finishes with
 * RESULT_OK. Tapping the avatar checks storage permissions, asking through a rationale dialog when
 * needed, then offers the gallery. The picked image goes to CropImageActivity, and the cropped
 * result is shrunk, saved as the username's PNG in the image directory, shown and uploaded on a
 * background task. loadAvatar shows that local PNG if it exists, else the remote one.
 */
package com.mibevel.PrimaryClassPhone.user;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.base.AppConfig;
import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.belbeza.okhttp.HttpHelper;
import com.belbeza.okhttp.RequestParams;
import com.belbeza.okhttp.ResponseCallback;
import com.utils.BitmapLoader;
import com.utils.BitmapUtils;
import com.utils.DialogUtils;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.utils.StorageUtils;
import com.utils.StringUtils;
import com.view.GlobalToast;

import api.NicknameRequest;
import app.log.Log;
import okhttp3.Call;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Random;

import org.json.JSONObject;

/**
 * 功能：个人信息页
 */
public class UserNickAvatarActivity extends BaseActivity implements
        TextView.OnEditorActionListener{

    private TextView headTitle;
    private ImageView headLeft, headRight, avatarView;
    private EditText nickEditText;
    private Button confirmButton;
    /**
     * Path of a camera capture that the REQUEST_CAMERA branch sends to the crop screen; onDestroy
     * deletes the file it names.
     */
    private String imagePath;

    @Override
    protected void initLayout() {
        setContentView(R.layout.user_nick_activity_layout);
    }

    @Override
    protected void initViews() {
        nickEditText = (EditText) findViewById(R.id.nickNameEditText);
        avatarView = (ImageView) findViewById(R.id.avatarImageView);
        confirmButton = (Button) findViewById(R.id.confirmButton);
        headTitle = (TextView) findViewById(R.id.head_title);
        headLeft = (ImageView) findViewById(R.id.head_left);
        headRight = (ImageView) findViewById(R.id.head_right);
    }

    @Override
    protected void initBundle(Bundle savedInstanceState) {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {
        headLeft.setOnClickListener(this);
        headRight.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        nickEditText.setOnEditorActionListener(this);
    }

    @Override
    protected void initViewData() {
        headTitle.setText("设置头像昵称");

        loadAvatar();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.head_left) {
            onBackPressed();
        } else if (id == R.id.confirmButton) {
            submitNickname();
        } else if (id == R.id.avatarImageView) {
            checkStoragePermission();
        }
        // Every click, handled above or not, also goes to the base class.
        super.onClick(v);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts the IME done action or an Enter key event; event can be null for IME actions,
        // hence the null check, and returning true marks the action as consumed.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            submitNickname();
            return true;
        }
        return false;
    }

    // 提交昵称
    private void submitNickname() {
        // The text is trimmed first, so leading or trailing spaces neither count toward the length
        // nor get sent.
        final String nickname = nickEditText.getText().toString().trim();
        final String username = AppConfig.getInstance().getString("username");
        // The avatar URL depends only on the username (IMAGE_URL + "/face/" + username + ".png"),
        // so the same value is sent with every nickname change.
        final String avatar = getResources().getString(R.string.IMAGE_URL)
                + "/face/" + username + ".png";
        // After trimming, the length must be 2 to 5 UTF-16 characters inclusive: "ab" passes, "a"
        // is too short, "abcdef" (6) is too long; each failure shows a toast and sends nothing.
        if (StringUtils.isEmpty(nickname)) {
            GlobalToast.showMessage(context, "请输入昵称");
            return;
        } else if (nickname.length() < 2) {
            GlobalToast.showMessage(context, "昵称太短！");
            return;
        } else if (nickname.length() > 5) {
            GlobalToast.showMessage(context, "昵称太长！");
            return;
        }

        // Offline, the method returns without a request or a message.
        boolean network_connected = NetworkUtils.isNetworkAvailable(context);
        if (!network_connected) {
            return;
        }

        final RequestParams params = MyApplication.getRequestParams(String
                .valueOf(new Random().nextLong()));
        final String domainHeader = getResources().getString(
                R.string.PRODUCTION_DOMAIN_URL);
        final NicknameRequest request = new NicknameRequest(domainHeader,
                params, username, nickname, avatar);

        HttpHelper.post(request.getUrl(), request.getParams(), tag,
                new ResponseCallback.StringCallback() {

                    @Override
                    public void onFailure(Call call, Exception error) {
                        GlobalToast.showMessage(context,
                                "提交失败，请重试");
                    }

                    @Override
                    public void onSuccess(String responseStr, Call call) {
                        if (call.isCanceled()) {
                            return;
                        }

                        // A null parse result ends the callback without any toast.
                        JSONObject json = request.parseResponse(responseStr);
                        if (json == null) {
                            return;
                        }

                        String result_code = json.optString("code");
                        if ("200".equals(result_code)) {
                            // Because the avatar URL is the same for a given user, clearing both
                            // ImageLoader caches makes later loads fetch it again instead of
                            // reusing a cached copy.
                            ImageLoader.getInstance().clearMemoryCache();
                            ImageLoader.getInstance().clearDiskCache();

                            // Stores the nickname that was submitted, not the current field text.
                            AppConfig.getInstance().putString("nickname", nickname);
                            GlobalToast.showMessage(context,
                                    "设置成功");
                            Intent intent = new Intent();
                            // The empty RESULT_OK intent tells the starting activity that the
                            // change succeeded; onBackPressed then closes this screen.
                            UserNickAvatarActivity.this.setResult(
                                    Activity.RESULT_OK, intent);
                            onBackPressed();
                        } else {
                            // Any code other than "200" shows the response's msg field as the
                            // toast text.
                            String result_con = json.optString("msg");
                            GlobalToast.showMessage(context,
                                    result_con);
                        }
                    }
                });
    }

    private void checkStoragePermission() {
        // Both read and write must be granted to go straight to the pick dialog; if either is
        // missing, the rationale dialog comes first.
        int ret_read_permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int ret_write_permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ((ret_read_permission == PackageManager.PERMISSION_GRANTED) &&
                (ret_write_permission == PackageManager.PERMISSION_GRANTED)) {
            showPickDialog();
        } else {
            showPermissionRationale();
        }
    }

    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示")
                .setMessage("当您首次访问相册时，APP将向您请求【读写存储空间的权限】。")
                .setPositiveButton("继续",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // Both permissions are requested under code 3, which
                                // onRequestPermissionsResult matches in order to reopen the pick
                                // dialog.
                                ActivityCompat.requestPermissions(
                                        UserNickAvatarActivity.this,
                                        new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        3);
                            }
                        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        DialogUtils.applyStyle(dialog);
    }

    private void showPickDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Only the gallery is offered; cancel just closes the dialog.
        builder.setTitle("设置头像")
                .setPositiveButton("打开相册",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();

                                openGallery();
                            }
                        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        DialogUtils.applyStyle(dialog);
    }

    private void openGallery() {
        try {
            Intent gallertIntent = new Intent(Intent.ACTION_PICK, null);
            gallertIntent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            gallertIntent.putExtra("return-data", false);
            // If no app can handle the pick, the exception is caught, its stack trace printed, and
            // nothing opens.
            startActivityForResult(gallertIntent, CropImageActivity.REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The branches below decide from the returned intent and its data, not from resultCode.
        if (requestCode == CropImageActivity.REQUEST_GALLERY) {
            if (intent == null) {
                return;
            }
            Uri uriUrl = intent.getData();
            if ((intent.getExtras() == null) && (uriUrl == null)) {
                return;
            }

            // The whole picker result travels as the "intent" extra with type "gallery", so
            // CropImageActivity reads the chosen image from it; its answer returns under
            // REQUEST_CROP.
            Intent pick_intent = new Intent(this, CropImageActivity.class);
            pick_intent.putExtra("type", "gallery");
            pick_intent.putExtra("intent", intent);
            startActivityForResult(pick_intent, CropImageActivity.REQUEST_CROP);
        } else if (requestCode == CropImageActivity.REQUEST_CROP) {
            if (intent == null) {
                return;
            }
            Bundle bundle = intent.getExtras();
            // The crop screen reports the cropped file through the "path" extra; an empty path
            // skips the rest with no message.
            String path = bundle.getString("path");
            if (StringUtils.isNotEmpty(path)) {
                try {
                    BitmapLoader loader = BitmapLoader.getInstance();
                    // The bitmap is loaded at a 100 by 100 size and run through processBitmap
                    // before it is saved.
                    loader.setSize(100, 100);
                    Bitmap bitmap = loader.loadBitmap(path);
                    bitmap = BitmapUtils.processBitmap(bitmap);

                    String username = AppConfig.getInstance().getString("username");
                    // This is the same image-dir path that loadAvatar checks first, so later
                    // visits show the new avatar without a download.
                    String bitmapPath = StorageUtils.getImageDir() + File.separator + username +".png";
                    BitmapUtils.saveBitmap(bitmap, bitmapPath, 100);
                    Log.print(tag, "已生成头像图片" + bitmapPath);
                    // The view shows the file just written, decoded again from disk, and that same
                    // file is then uploaded.
                    avatarView.setImageBitmap(BitmapUtils.decodeFile(bitmapPath,0));
                    uploadAvatar(bitmapPath);
                } catch (Exception ex) {
                    // Any failure in loading, processing, saving or starting the upload ends in
                    // the save-failed toast.
                    ex.printStackTrace();
                    GlobalToast.showMessage(context, "头像保存失败，请重试");
                }
            }
        } else if (requestCode == CropImageActivity.REQUEST_CAMERA) {
            // Runs only when imagePath names an existing file; the capture goes to the crop screen
            // with type "camera", and its result comes back through the REQUEST_CROP branch above.
            if (StringUtils.isEmpty(imagePath)) {
                return;
            }
            if (!new File(imagePath).exists()) {
                return;
            }

            Intent gallertIntent = new Intent(this, CropImageActivity.class);
            gallertIntent.putExtra("path", imagePath);
            gallertIntent.putExtra("type", "camera");
            startActivityForResult(gallertIntent, CropImageActivity.REQUEST_CROP);
        }
        // The base class receives every result after the branches here.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Uploads in the background; because the class is static and holds only a WeakReference, a
     * pending upload does not keep a closed activity reachable.
     */
    private static class UploadAvatarTask extends
            AsyncTask<String, Integer, String> {
        private WeakReference<UserNickAvatarActivity> activityRef;

        @Override
        protected String doInBackground(String... params) {
            String username = AppConfig.getInstance().getString("username");
            // params[0] is the domain and params[1] the local file path, in the order uploadAvatar
            // passes them; the returned string is the result code that onPostExecute compares.
            return BitmapUtils.uploadImage(params[0] + "/file/ReceiveImage", username, params[1]);
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(String val) {
            UserNickAvatarActivity activity = activityRef.get();
            // 页面已销毁时不再提示
            if (activity == null) {
                return;
            }
            String res_code = val;
            // Only the exact string "200" counts as success; any other value shows the failure
            // toast.
            if (res_code.equals("200")) {
                GlobalToast.showMessage(
                        activity.context, "头像上传成功");
            } else {
                GlobalToast.showMessage(
                        activity.context, "头像上传失败，请重试");
            }
        }

        private UploadAvatarTask(UserNickAvatarActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }

    private void uploadAvatar(String path) {
        // Returns without uploading if the path is empty or the file does not exist.
        if (!StringUtils.isNotEmpty(path)) {
            return;
        }
        File obj = new File(path);
        if (!obj.exists()) {
            return;
        }

        String domainHeader = getResources().getString(
                R.string.PRODUCTION_DOMAIN_URL);
        UploadAvatarTask task = new UploadAvatarTask(this);
        // Argument order matters: doInBackground reads the domain at index 0 and the file path at
        // index 1.
        task.execute(domainHeader, path);
    }

    private void loadAvatar() {
        String username = AppConfig.getInstance().getString("username");
        // Prefers the locally saved avatar, the same file the crop step writes; otherwise the
        // remote image at IMAGE_URL/face/<username>.png is loaded.
        String filePath = StorageUtils.getImageDir() + File.separator + username + ".png";
        File obj = new File(filePath);
        if (obj.exists()) {
            avatarView.setImageBitmap(BitmapUtils.decodeFile(filePath, 0));
        } else {
            String username1 = AppConfig.getInstance().getString("username");
            String avatar = getResources().getString(R.string.IMAGE_URL)
                    + "/face/" + username1 + ".png";
            if (StringUtils.isNotEmpty(avatar)) {
                DisplayImageOptions.Builder build = new DisplayImageOptions.Builder();
                // The remote image is decoded as RGB_565, cached in memory and scaled exactly to
                // the view.
                build.bitmapConfig(Bitmap.Config.RGB_565);
                build.cacheInMemory(true);
                build.imageScaleType(ImageScaleType.EXACTLY);
                DisplayImageOptions options = build.build();
                ImageLoader.getInstance().displayImage(avatar,
                        avatarView, options, null);
            } else {
                avatarView.setImageResource(R.drawable.avatar_big);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // Both results must be granted; a denial or an array of any other length leaves the
            // user on this screen with no message.
            if (grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                showPickDialog();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes the camera capture file, if one was recorded, so it does not outlive the screen.
        if (StringUtils.isNotEmpty(imagePath)) {
            FileUtils.deleteFile(imagePath);
        }
        imagePath = null;
    }

}
