package com.alibaba.sdk.android.feedback.impl;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

/**
 * Stand-in for the Alibaba feedback SDK, which is not served: the feedback service is outside
 * this machine, so opening it does nothing visible and there is never an unread reply.
 */
public class FeedbackAPI {

    public static void setUserNick(String nick) {
    }

    public static void openFeedbackActivity() {
    }

    public static void getFeedbackUnreadCount(IUnreadCountCallback callback) {
        callback.onSuccess(0);
    }
}
