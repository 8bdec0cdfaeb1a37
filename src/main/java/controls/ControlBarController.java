/*
 * bind stores the two bar views, and show and hide then set both to VISIBLE or GONE. A null view
 * is skipped, so calls made before bind do nothing.
 */
package controls;

import android.view.View;

/** Shows and hides a player's top and bottom control bars together. */
public class ControlBarController {
    private View top;
    private View bottom;

    public void bind(View top, View bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void setVisibility(int visibility) {
        if (top != null) {
            top.setVisibility(visibility);
        }
        if (bottom != null) {
            bottom.setVisibility(visibility);
        }
    }
}
