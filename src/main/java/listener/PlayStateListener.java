package listener;

/** Told by BaseAVPlayer when the controls are to be shown (true: a tap) or hidden (false). */
public interface PlayStateListener {
    void onStateChanged(boolean show);
}
