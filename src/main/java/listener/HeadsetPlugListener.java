package listener;

/** Told by HeadPhonePlugReceiver that a headset was plugged in. */
public interface HeadsetPlugListener {
    void onPlug();
}
