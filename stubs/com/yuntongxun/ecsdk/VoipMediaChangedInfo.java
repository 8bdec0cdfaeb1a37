// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: a call's media route change (never sent here).
package com.yuntongxun.ecsdk;

public class VoipMediaChangedInfo {
}
