// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: the base of its call services.
package com.yuntongxun.ecsdk.core;

import android.content.Context;

public class BaseCallService {
    protected final Context context;

    public BaseCallService(Context context) {
        this.context = context;
    }
}
