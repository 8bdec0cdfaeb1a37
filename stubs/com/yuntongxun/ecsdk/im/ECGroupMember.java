// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: a member of an IM group.
package com.yuntongxun.ecsdk.im;

public class ECGroupMember {
    private final String voipAccount;
    private final String displayName;
    private final int role;
    private String remark;

    /** role: 1 owner, 2 administrator, 3 ordinary member. */
    public ECGroupMember(String voipAccount, String displayName, int role) {
        this.voipAccount = voipAccount;
        this.displayName = displayName;
        this.role = role;
    }

    public String getVoipAccount() {
        return voipAccount;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getRole() {
        return role;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
