// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: a frame of call audio handed to a listener.
package com.yuntongxun.ecsdk.core;

public class InnerCallBytes {
    /** The listener may replace it; the replacement goes back to the call. */
    public byte[] buffer;
    public int length;

    public InnerCallBytes(byte[] buffer, int length) {
        this.buffer = buffer;
        this.length = length;
    }
}
