// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: who the device is in calls and groups.
package com.yuntongxun.ecsdk;

public class VoIPCallUserInfo {
    private final String voipAccount;
    private final String nickName;

    public VoIPCallUserInfo(String voipAccount, String nickName) {
        this.voipAccount = voipAccount;
        this.nickName = nickName;
    }

    public String getVoipAccount() {
        return voipAccount;
    }

    public String getNickName() {
        return nickName;
    }
}
