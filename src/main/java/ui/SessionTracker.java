package ui;

import android.view.View;

import controls.ControlBarController;

/** The picture-book player's name for its control bars: setViews binds the top and bottom bars. */
public class SessionTracker extends ControlBarController {

    public void setViews(View top, View bottom) {
        bind(top, bottom);
    }
}
