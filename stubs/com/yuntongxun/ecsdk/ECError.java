// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: the result code of an SDK call.
package com.yuntongxun.ecsdk;

public class ECError {
    /** 200 is success. */
    public int errorCode;

    public ECError(int errorCode) {
        this.errorCode = errorCode;
    }
}
