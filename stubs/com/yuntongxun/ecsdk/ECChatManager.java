// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: sending chat messages. A message to a
// group reaches every member's device; every member here is this one device, so a member's own message comes
// back to it as received. A picture is "uploaded" where it lies: its remote URL is its file.
package com.yuntongxun.ecsdk;

import android.os.Parcel;

import com.yuntongxun.ecsdk.im.ECImageMessageBody;

public class ECChatManager {

    public interface OnSendMessageListener {
        void onSendMessageComplete(ECError error, ECMessage message);

        void onProgress(String msgId, int totalByte, int progressByte);
    }

    private int lastId;

    public void sendMessage(final ECMessage message, final OnSendMessageListener listener) {
        final boolean delivered = ECDevice.account != null && ECDevice.getECGroupManager().isMember(message.getTo(), ECDevice.account);
        message.setMsgId("msg" + ++lastId);
        message.setForm(ECDevice.account);
        if (message.getBody() instanceof ECImageMessageBody) {
            ECImageMessageBody image = (ECImageMessageBody) message.getBody();
            image.setRemoteUrl("file://" + image.getLocalUrl());
        }
        message.setMsgStatus(delivered ? ECMessage.MessageStatus.SUCCESS : ECMessage.MessageStatus.FAILED);
        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final ECMessage received = ECMessage.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        received.setDirection(ECMessage.Direction.RECEIVE);
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSendMessageComplete(new ECError(delivered ? 200 : 590010), message);
                }
                if (delivered && ECDevice.chatListener != null) {
                    ECDevice.chatListener.OnReceivedMessage(received);
                }
            }
        });
    }
}
