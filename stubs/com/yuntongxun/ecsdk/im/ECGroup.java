// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: an IM group.
package com.yuntongxun.ecsdk.im;

public class ECGroup {

    public enum Permission { AUTO_JOIN }

    /** The member limit: 100, 300 or 500. */
    public enum Scope { TEMP, NORMAL, NORMAL_SENIOR }

    private String groupId;
    private String name;
    private String declare;
    private String owner;
    private Permission permission;
    private Scope scope;
    private boolean discuss;
    private boolean dismiss;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeclare() {
        return declare;
    }

    public void setDeclare(String declare) {
        this.declare = declare;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public void setIsDiscuss(boolean discuss) {
        this.discuss = discuss;
    }

    public void setIsDismiss(boolean dismiss) {
        this.dismiss = dismiss;
    }
}
