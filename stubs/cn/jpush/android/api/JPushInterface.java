// Stand-in for the JPush SDK (cn.jpush.android.api), which is not served: there is no push service here, so setting tags does nothing.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

    public static void setTags(Context context, Set<String> tags, Object callback) {
    }
}
