package com.mibevel.PrimaryClassPhone.room.ui;

import android.os.Handler;

import com.base.PreferenceUtil;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.ECInitParams;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.ECVoIPCallManager;
import com.yuntongxun.ecsdk.ECVoIPSetupManager;
import com.yuntongxun.ecsdk.OnChatReceiveListener;
import com.yuntongxun.ecsdk.VoIPCallUserInfo;
import com.yuntongxun.ecsdk.im.ECGroupNoticeMessage;

/**
 * The room's hold on the IM/VoIP SDK. The first screen that hands over its handler initialises the
 * SDK and logs the user in, the VoIP account being the stored mobile number ("username"). The
 * handler then gets 105 (obj = error text) when that fails, 200 once connected (at once when
 * already connected), 201 for each message received (obj = ECMessage) and 202 when a group's
 * members change.
 */
public class RoomSdkManager {
    private static Handler handler;
    private static String account;
    private static String nickname;
    private static boolean connected;

    private static final OnChatReceiveListener RECEIVER = new OnChatReceiveListener() {
        @Override
        public void OnReceivedMessage(ECMessage message) {
            send(201, message);
        }

        @Override
        public void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage notice) {
            send(202, notice.getGroupId());
        }
    };

    private static void send(int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    public static void setHandler(Handler h) {
        handler = h;
        if (connected) {
            send(200, null);
        } else if (ECDevice.isInitialized()) {
            login();
        } else {
            ECDevice.initial(MyApplication.getInstance(), new ECDevice.InitListener() {
                @Override
                public void onInitialized() {
                    login();
                }

                @Override
                public void onError(Exception exception) {
                    send(105, String.valueOf(exception));
                }
            });
        }
    }

    private static void login() {
        account = PreferenceUtil.getInstance().getString("username");
        nickname = PreferenceUtil.getInstance().getString("nickname");
        ECDevice.setOnChatReceiveListener(RECEIVER);
        ECDevice.setOnDeviceConnectListener(new ECDevice.OnECDeviceConnectListener() {
            @Override
            public void onConnectState(ECDevice.ECConnectState state, ECError error) {
                connected = state == ECDevice.ECConnectState.CONNECT_SUCCESS;
                if (connected) {
                    send(200, null);
                } else if (state == ECDevice.ECConnectState.CONNECT_FAILED) {
                    send(105, "登录失败，errorCode=" + (error != null ? String.valueOf(error.errorCode) : "null"));
                }
            }
        });
        ECInitParams params = ECInitParams.createParams();
        params.setUserid(account);
        ECDevice.login(params);
    }

    /** True once logged in. */
    public static boolean isInitialized() {
        return connected;
    }

    public static ECChatManager getChatManager() {
        return ECDevice.getECChatManager();
    }

    public static ECGroupManager getGroupManager() {
        return ECDevice.getECGroupManager();
    }

    public static ECVoIPCallManager getVoIPCallManager() {
        return ECDevice.getECVoIPCallManager();
    }

    public static ECVoIPSetupManager getVoIPSetupManager() {
        return ECDevice.getECVoIPSetupManager();
    }

    /** The account and nickname logged in with. */
    public static VoIPCallUserInfo getUserInfo() {
        return new VoIPCallUserInfo(account, nickname);
    }

    public static void logout() {
        connected = false;
        ECDevice.logout();
    }

    /** Logs out and shuts the SDK down; the next setHandler starts it again. */
    public static void exit() {
        logout();
        ECDevice.unInitial();
        handler = null;
    }
}
