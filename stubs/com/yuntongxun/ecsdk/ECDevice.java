// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: the device. It logs in to an IM
// and conference service kept in this process (ECGroupManager holds the groups); answers come on the main
// thread, as the SDK's do.
package com.yuntongxun.ecsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ECDevice {

    public interface InitListener {
        void onInitialized();

        void onError(Exception exception);
    }

    public enum ECConnectState { CONNECT_SUCCESS, CONNECT_FAILED }

    public interface OnECDeviceConnectListener {
        void onConnectState(ECConnectState state, ECError error);
    }

    static Context context;
    /** The logged-in VoIP account, null when logged out. */
    static String account;
    static OnChatReceiveListener chatListener;
    private static OnECDeviceConnectListener connectListener;
    private static final ECChatManager CHAT = new ECChatManager();
    private static final ECGroupManager GROUPS = new ECGroupManager();
    private static final ECVoIPCallManager CALLS = new ECVoIPCallManager();
    private static final ECVoIPSetupManager SETUP = new ECVoIPSetupManager();

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void initial(Context ctx, final InitListener listener) {
        context = ctx.getApplicationContext();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitialized();
            }
        });
    }

    public static boolean isInitialized() {
        return context != null;
    }

    public static void setOnDeviceConnectListener(OnECDeviceConnectListener listener) {
        connectListener = listener;
    }

    public static void setOnChatReceiveListener(OnChatReceiveListener listener) {
        chatListener = listener;
    }

    /** An empty account is refused (error 520016); any other logs in. */
    public static void login(ECInitParams params) {
        final boolean ok = params.userid != null && !params.userid.isEmpty();
        account = ok ? params.userid : null;
        post(new Runnable() {
            @Override
            public void run() {
                if (connectListener != null) {
                    connectListener.onConnectState(ok ? ECConnectState.CONNECT_SUCCESS : ECConnectState.CONNECT_FAILED,
                            new ECError(ok ? 200 : 520016));
                }
            }
        });
    }

    public static void logout() {
        account = null;
    }

    public static void unInitial() {
        logout();
        context = null;
        chatListener = null;
        connectListener = null;
    }

    public static ECChatManager getECChatManager() {
        return isInitialized() ? CHAT : null;
    }

    public static ECGroupManager getECGroupManager() {
        return isInitialized() ? GROUPS : null;
    }

    public static ECVoIPCallManager getECVoIPCallManager() {
        return isInitialized() ? CALLS : null;
    }

    public static ECVoIPSetupManager getECVoIPSetupManager() {
        return isInitialized() ? SETUP : null;
    }
}
