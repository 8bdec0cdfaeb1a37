/*
 * Entry screen for photo search. It lists stored history records and opens SearchResultActivity
 * for a tapped record. The camera button runs checks in order: app initialized, network, a
 * rear-capable camera, then the camera permission. Only after all pass does
 * checkPermissionAndSearch ask the server whether the user may search, and a positive answer opens
 * SearchCameraActivity. A missing camera permission goes through an explanatory dialog and a
 * runtime request, and onRequestPermissionsResult resumes at the server check once it is granted.
 * History is reloaded in onResume, so records added by the result screen appear on return.
 */
package com.mibevel.PrimaryClassPhone.search;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import common.net.http.HttpCallbacks;
import common.net.http.HttpUtil;
import common.net.http.RequestSign;
import common.util.ActivityUtil;
import common.util.NetworkUtil;
import common.util.log.LogUtil;
import http.HttpCall;

import com.base.BaseActivity;
import com.base.SpUtil;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.data.history.HistoryStore;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.mibevel.PrimaryClassPhone.search.adapter.HistoryAdapter;
import com.mibevel.PrimaryClassPhone.search.request.SearchPermissionRequest;
import com.view.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class SearchStartActivity extends BaseActivity {
    /**
     * Request code passed to the runtime permission request and checked again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 0;
    private TextView titleView;
    private ImageView headRightView;
    private ImageView backButton;
    private ListView historyList;
    private Button cameraButton;
    /**
     * Positions in this list match the list rows, and each map is read for its "fileName" entry.
     */
    private List<HashMap<String, String>> historyItems;
    protected String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};

    @Override
    protected void onResume() {
        super.onResume();
        // 读取历史记录信息进行显示
        loadHistory();
    }

    /**
     * The fileName passed on is the base name the result screen uses for its cached .txt and .jpg,
     * so an existing cache reopens without a new upload.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            if (historyItems == null || historyItems.size() < 1) {
                return;
            }
            HashMap<String, String> item = historyItems.get(position);
            if (item != null) {
                String fileName = item.get("fileName");
                // 跳转页面
                Intent intent = new Intent(activity, SearchResultActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("fileName", fileName);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    /**
     * Returns true for the first camera that is not front-facing and reports a stream
     * configuration map, so back, external and unknown-facing cameras all count. A camera access
     * error or a NullPointerException, such as from a null CameraManager, gives false.
     */
    private boolean hasCamera() {
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            final String[] ids = cameraManager.getCameraIdList();
            for (String id : ids) {
                final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                /* 跳过前置摄像头 */
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                final StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }
                LogUtil.log(tag, " 相机可用 ");
                return true;
            }
        } catch (CameraAccessException | NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /* 校验所有的权限是否获取 */
    private boolean requestPermissions(String... permissions) {
        if (permissions == null) {
            return false;
        }
        List<String> unGrantedPermissions = findDeniedPermissions(permissions);
        if (unGrantedPermissions != null) {
            int size = unGrantedPermissions.size();
            if (size > 0) {
                String[] array = new String[size];
                unGrantedPermissions.toArray(array);
                ActivityCompat.requestPermissions(activity, array, REQUEST_CAMERA);
                return false;
            }
        }
        return true;
    }

    /*
     * 校验点击搜索功能权限
     * 如果权限有就跳转
     * 没有就提示
     */
    private void checkPermissionAndSearch() {
        RequestSign reportTokenParam = MyApplication.createSign(String.valueOf(new Random().nextLong()));
        String url = getResources().getString(R.string.PRODUCTION_DOMAIN_URL);
        String username = SpUtil.getInstance().getString("username");
        final SearchPermissionRequest request = new SearchPermissionRequest(url, reportTokenParam, username);
        HttpUtil.get(request.getUrl(), tag, new HttpCallbacks.StringCallback() {
            @Override
            public void onError(HttpCall call, Exception e) {
                ToastUtil.show(activity, "查询失败，请重试");
            }

            @Override
            public void onResponse(String response, HttpCall call) {
                // A cancelled call neither opens the camera nor shows a message.
                if (call.isCanceled()) {
                    return;
                }
                int result = request.parsePermission(response);
                if (result > 0) {
                    // 说明有权限可以跳转
                    Intent intent = new Intent(activity, SearchCameraActivity.class);
                    startActivity(intent);
                } else {
                    ToastUtil.show(activity, "您目前没有相关权限");
                }
            }
        });
    }

    private void showPermissionDialog() {
        // No dialog is built when ActivityUtil.isInvalid reports the activity as unusable.
        if (ActivityUtil.isInvalid(this)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("是否开启摄像头？")
                .setMessage("此功能需要开启摄像头权限，用于拍照搜题。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Permission is checked again at click time, so the request is skipped if
                        // it was granted while the dialog was open.
                        int cameraPermission = ContextCompat.checkSelfPermission(SearchStartActivity.this, Manifest.permission.CAMERA);
                        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                            // 重新申请权限
                            requestPermissions(cameraPermissions);
                        }
                    }
                })
                .setNegativeButton("取消", null);
        AlertDialog customDialog = builder.create();
        customDialog.show();
    }

    /**
     * When the store returns null or an empty list, no new adapter is set, so the list keeps
     * whatever adapter it had before.
     */
    private void loadHistory() {
        historyItems = HistoryStore.getRecords();
        if (historyItems != null && historyItems.size() > 0) {
            HistoryAdapter adapter = new HistoryAdapter(this, historyItems);
            historyList.setAdapter(adapter);
        }
    }

    @Override
    protected void bindViews() {
        titleView = findViewById(R.id.head_title);
        backButton = findViewById(R.id.head_left);
        headRightView = findViewById(R.id.head_right);
        historyList = findViewById(R.id.listView);
        cameraButton = findViewById(R.id.cameraButton);
    }

    @Override
    protected void initExtras(Bundle state) {

    }

    @Override
    protected void initData() {
    }

    @Override
    protected void loadData() {
        titleView.setText("拍照搜题");
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.photo_search_activity);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        headRightView.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        historyList.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.cameraButton:
                // 点击拍照按钮前要校验一下权限
                if (!MyApplication.isInitialized) {
                    ToastUtil.show(activity, "请在家长中心登录");
                    return;
                }
                if (!NetworkUtil.isConnected(activity)) {
                    ToastUtil.show(activity, "请连接网络");
                    return;
                }
                if (!hasCamera()) {
                    ToastUtil.show(activity, "没有找到摄像头");
                    return;
                }
                int cameraPermission = ContextCompat.checkSelfPermission(SearchStartActivity.this, Manifest.permission.CAMERA);
                if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                    // Breaks here; the search continues only through onRequestPermissionsResult
                    // after the user grants access from the dialog.
                    showPermissionDialog();
                    break;
                }

                // 进到此处是有相机权限
                checkPermissionAndSearch();
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // A denial ends the flow silently, and the user must tap the camera button again.
        boolean granted = verifyPermissions(grantResults);
        if (!granted) {
            return;
        }
        // 如果权限有就跳转
        checkPermissionAndSearch();
    }
}
