// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: the login parameters.
package com.yuntongxun.ecsdk;

import android.app.PendingIntent;

public class ECInitParams {
    String userid;
    PendingIntent pendingIntent;

    public static ECInitParams createParams() {
        return new ECInitParams();
    }

    /** The VoIP account to log in as. */
    public void setUserid(String userid) {
        this.userid = userid;
    }

    /** The screen an incoming call opens; this stand-in has no incoming calls. */
    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }
}
