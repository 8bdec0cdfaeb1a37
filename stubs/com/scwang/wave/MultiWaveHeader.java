// Stand-in for scwang90's MultiWaveHeader (an animated wave view, not served): a plain view that
// draws no wave. e() and f() are its start() and stop().
package com.scwang.wave;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MultiWaveHeader extends View {

    public MultiWaveHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWaveHeight(int waveHeight) {
    }

    public void setVelocity(float velocity) {
    }

    public void e() {
    }

    public void f() {
    }
}
