/*
 * Builds a button background that swaps from the border drawable to the fill drawable while the
 * button is pressed and enabled.
 */
package com.mibevel.PrimaryClassPhone.user;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class SelectorDrawables {
    /**
     * 创建按钮的背景
     * 创建不同状态下的按钮背景
     */
    public static StateListDrawable createButtonBackground(Drawable borderDrawable, Drawable fillDrawable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The first matching entry wins, so the pressed entry must come before plain enabled; the
        // empty state set added last matches every other state, disabled included.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, fillDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, borderDrawable);
        stateListDrawable.addState(new int[]{}, borderDrawable);
        return stateListDrawable;
    }
}
