// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: a video call's picture size (voice only here).
package com.yuntongxun.ecsdk;

public class VideoRatio {
}
