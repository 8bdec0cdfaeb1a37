// Stands in for the Tencent QQ open SDK (com.tencent.tauth), which is not served: QQ is not installed here.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** QQ is not installed, so nothing is shared and the listener is never called. */
    public void shareToQQ(Activity activity, Bundle params, Object listener) {
    }
}
