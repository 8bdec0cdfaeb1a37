package listener;

/** Told by HeadPhonePlugReceiver that the headset was pulled out. */
public interface HeadsetUnplugListener {
    void onUnplug();
}
