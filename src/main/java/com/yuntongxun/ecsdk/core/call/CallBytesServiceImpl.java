/*
 * Carries byte callbacks from native code to a CallBytesListener. create() builds the service,
 * stores the listener and registers onBytesCallBack with the native layer by name and JNI
 * signature. Native code then calls onBytesCallBack, which handles events 17 and 18 by wrapping
 * the bytes, passing them to the listener and returning the buffer, which the listener may have
 * replaced.
 */
package com.yuntongxun.ecsdk.core.call;

import android.content.Context;
import android.os.RemoteException;

import com.yuntongxun.ecsdk.core.BaseCallService;
import com.yuntongxun.ecsdk.core.InnerCallBytes;
import com.yuntongxun.ecsdk.core.log.LogUtil;
import com.yuntongxun.ecsdk.core.remote.CallBytesListener;
import com.yuntongxun.ecsdk.core.jni.ICallBytesNative;

public class CallBytesServiceImpl extends BaseCallService {

    private static final String TAG = LogUtil.getTag(CallBytesServiceImpl.class);

    private CallBytesListener callback;

    private CallBytesServiceImpl(Context context) {
        super(context);
    }

    public static CallBytesServiceImpl create(Context paramContext, CallBytesListener callBytesListener) {
        CallBytesServiceImpl internalService = new CallBytesServiceImpl(paramContext);
        internalService.callback = callBytesListener;
        // The signature string must match onBytesCallBack's (int, String, byte[], int) parameters
        // and Object return, or the native lookup fails.
        ICallBytesNative.setBytesCallBackParams(internalService, "onBytesCallBack", "(ILjava/lang/String;[BI)Ljava/lang/Object;");
        return internalService;
    }

    // Called from native code; registered by name in create().
    public Object onBytesCallBack(int event, String param, byte[] buf, int len) {
        switch (event) {
            case 17:
            case 18:
                // Event 17 gives isIn false and event 18 gives true.
                return dispatchBytes(event != 17, buf, len);
            default:
                break;
        }
        // Every other event returns null.
        return null;
    }

    private Object dispatchBytes(boolean isIn, byte[] buf, int length) {
        if (callback != null) {
            InnerCallBytes bytes = new InnerCallBytes(buf, length);
            try {
                callback.onCallBytes(isIn, bytes);
            } catch (RemoteException e) {
                // After a RemoteException, execution still continues and returns bytes.buffer.
                e.printStackTrace();
            }
            // The listener may replace the buffer; hand the result back to native code.
            buf = bytes.buffer;
        }
        // With no listener, the incoming buffer goes back unchanged.
        return buf;
    }
}
