// Stand-in for the iFlytek MSC SDK entry point (not served here): nothing to log in to.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }

    public boolean destroy() {
        return true;
    }
}
