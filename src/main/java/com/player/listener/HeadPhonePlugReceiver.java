/*
 * Turns headset plug broadcasts into listener calls: a state extra of 0 calls the unplug listener
 * and 1 calls the plug listener. Any other value or a missing extra does nothing, and so does a
 * listener that is null.
 */
package com.player.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import listener.HeadsetPlugListener;
import listener.HeadsetUnplugListener;

public class HeadPhonePlugReceiver extends BroadcastReceiver {
    private HeadsetPlugListener plugListener;
    private HeadsetUnplugListener unplugListener;

    public void setPlugListener(HeadsetPlugListener plugListener) {
        this.plugListener = plugListener;
    }

    public void setUnplugListener(HeadsetUnplugListener unplugListener) {
        this.unplugListener = unplugListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Because hasExtra is checked first, the 0 default passed to getIntExtra never turns a
        // missing state into an unplug.
        if (intent.hasExtra("state")) {
            if (intent.getIntExtra("state", 0) == 0) {
                if (unplugListener != null) {
                    unplugListener.onUnplug();
                }
            } else if (intent.getIntExtra("state", 0) == 1) {
                if (plugListener != null) {
                    plugListener.onPlug();
                }
            }
        }
    }
}
