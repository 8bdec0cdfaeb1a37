// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: the remote listener for call audio frames.
package com.yuntongxun.ecsdk.core.remote;

import android.os.RemoteException;

import com.yuntongxun.ecsdk.core.InnerCallBytes;

public interface CallBytesListener {
    void onCallBytes(boolean isIn, InnerCallBytes bytes) throws RemoteException;
}
