// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: its log tags.
package com.yuntongxun.ecsdk.core.log;

public class LogUtil {

    public static String getTag(Class<?> cls) {
        return "ECSDK." + cls.getSimpleName();
    }
}
