// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: call settings. The loudspeaker
// switch turns the device's speakerphone on or off.
package com.yuntongxun.ecsdk;

import android.content.Context;
import android.media.AudioManager;

public class ECVoIPSetupManager {
    VoIPCallUserInfo userInfo;

    /** 0 when switched. */
    public int enableLoudSpeaker(boolean enable) {
        ((AudioManager) ECDevice.context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(enable);
        return 0;
    }

    public void setVoIPCallUserInfo(VoIPCallUserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
