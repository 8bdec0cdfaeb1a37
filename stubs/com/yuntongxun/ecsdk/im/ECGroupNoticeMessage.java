// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: a member joined, quit or was removed.
package com.yuntongxun.ecsdk.im;

public class ECGroupNoticeMessage {
    private final String groupId;

    public ECGroupNoticeMessage(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
