/*
 * Serves as the base activity for the player screens: onCreate keeps the screen on and goes full
 * screen, and initViews binds the shared control views. Each onResume registers a new headset
 * broadcast receiver and refreshes the clock text, and onPause unregisters it again. Plug and
 * unplug events are routed through two listener fields to the abstract onHeadsetPlugged and
 * onHeadsetUnplugged that subclasses implement.
 */
package com.player;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import app.log.Log;

import com.base.BaseActivity;
import com.mibevel.PrimaryClassPhone.R;
import com.player.listener.HeadPhonePlugReceiver;

import listener.HeadsetPlugListener;
import listener.HeadsetUnplugListener;

import java.util.Calendar;

abstract public class BasePlayer extends BaseActivity {
    protected boolean resumeOnPlug = true;

    protected boolean isLocked = false;

    private TextView sysTimeText;

    protected HeadPhonePlugReceiver headsetReceiver;

    protected View backButton;
    protected TextView titleText;
    protected SeekBar seekBar;
    protected TextView progressText;
    protected View playButton;

    protected View bottomControls;
    protected View topControls;

    @Override
    protected void initViews() {
        backButton=findViewById(R.id.backButton);
        titleText=(TextView)findViewById(R.id.titleTextView);
        seekBar=(SeekBar)findViewById(R.id.trackSeekBar);
        progressText=(TextView)findViewById(R.id.progressTextView);
        playButton=findViewById(R.id.playButton);
        bottomControls=findViewById(R.id.bottomControlView);
        topControls=findViewById(R.id.topControlView);
        sysTimeText=(TextView)findViewById(R.id.sysTimeText);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.info(tag, "onCreate");
        //实现屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //实现全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the receiver reference; unregistering has already happened in onPause.
        headsetReceiver = null;
        Log.info(tag, "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterHeadsetReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on every resume and paired with the unregister in onPause, so
        // it is active only while the screen is in the foreground.
        registerHeadsetReceiver();
        updateSysTime();
    }

    protected void registerHeadsetReceiver() {
        headsetReceiver = new HeadPhonePlugReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");

        // The permission argument limits delivery to broadcasters holding that permission, and the
        // null handler means onReceive runs on the main thread.
        registerReceiver(headsetReceiver, filter, "primaryclass.permission.privatepermission", null);

        headsetReceiver.setPlugListener(headsetPlugListener);
        headsetReceiver.setUnplugListener(headsetUnplugListener);
    }

    protected abstract void onHeadsetPlugged();

    protected abstract void onHeadsetUnplugged();

    /**
     * Forwards to the subclass hook; kept as a field so the same instance is attached to each new
     * receiver.
     */
    private HeadsetPlugListener headsetPlugListener = new HeadsetPlugListener() {
        @Override
        public void onPlug() {
            onHeadsetPlugged();
        }
    };

    private HeadsetUnplugListener headsetUnplugListener = new HeadsetUnplugListener() {
        @Override
        public void onUnplug() {
            onHeadsetUnplugged();
        }
    };

    /**
     * 注销耳机插拔广播接收器
     */
    private void unregisterHeadsetReceiver() {
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            // Detaching the listeners leaves the receiver with no reference back to this activity.
            headsetReceiver.setPlugListener(null);
            headsetReceiver.setUnplugListener(null);
        }
    }

    /**
     * Only the minute is zero-padded; for example, 9:05 shows as "9:05" and 14:30 as "14:30". This
     * class refreshes the text only on resume.
     */
    public void updateSysTime(){
        Calendar ca = Calendar.getInstance();

        ca.setTimeInMillis(System.currentTimeMillis());
        int minute = ca.get(Calendar.MINUTE);
        if(minute<10){
            sysTimeText.setText(ca.get(Calendar.HOUR_OF_DAY)+":"+"0"+ca.get(Calendar.MINUTE));
        }else{
            sysTimeText.setText(ca.get(Calendar.HOUR_OF_DAY)+":"+ ca.get(Calendar.MINUTE));
        }

    }

}
