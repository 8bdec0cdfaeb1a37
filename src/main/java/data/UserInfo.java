/*
 * Serializable holder of a user's name, mobile and uid, with plain getters and setters and no
 * checks on the values.
 */
package data;

import java.io.Serializable;

public class UserInfo implements Serializable {

    /**
     * A fixed UID keeps serialized instances readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private String mobile;
    private String uid;

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getUid() {
        return uid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
