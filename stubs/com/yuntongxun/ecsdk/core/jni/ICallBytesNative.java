// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: its native call engine. The stand-in
// calls carry no sound, so the registered audio callback is never called.
package com.yuntongxun.ecsdk.core.jni;

public class ICallBytesNative {

    public static void setBytesCallBackParams(Object target, String method, String signature) {
    }
}
