/*
 * Serializable bean that carries a user's uid, mobile, nickname, name and loginTime between
 * UserDao and its callers; the setters store values unchecked.
 */
package data;

import java.io.Serializable;

/**
 * UserDao.findLatestUser fills only uid, mobile and nickname. UserDao.saveUser writes the current
 * time, not loginTime.
 */
public class UserProfile implements Serializable {

    /**
     * Fixed at 1 so serialized copies stay readable after compatible class changes.
     */
    private static final long serialVersionUID = 1L;
    /**
     * UserDao neither reads nor sets name, so the code here never persists it.
     */
    private String name;
    private String loginTime;
    private String mobile;
    private String uid;
    private String nickname;

    public String getMobile() {
        return mobile;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

}
