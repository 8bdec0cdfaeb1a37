// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: what the device receives.
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.im.ECGroupNoticeMessage;

public interface OnChatReceiveListener {
    void OnReceivedMessage(ECMessage message);

    void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage notice);
}
