package listener;

/** The seek gesture of BaseAVPlayer's touch listener. */
public interface SeekListener {
    /** A horizontal drag, as a signed fraction of the screen width. */
    void onSeek(float distance);

    /** The finger lifted after a seek drag. */
    void onSeekEnd();

    /** The finger lifted, whatever the gesture was. */
    void onTouchEnd();
}
