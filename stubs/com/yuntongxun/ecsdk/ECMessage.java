// Stands in for the yuntongxun IM/VoIP SDK (ECSDK), which is not served: one chat message ("form" is the SDK's spelling of from).
package com.yuntongxun.ecsdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ECMessage implements Parcelable {

    public enum Type { TXT, IMAGE }

    public enum Direction { SEND, RECEIVE }

    public enum MessageStatus { SUCCESS, FAILED }

    private Type type;
    private Direction direction = Direction.SEND;
    private MessageStatus msgStatus;
    private String msgId;
    private String form;
    private String to;
    private String sessionId;
    private String userData;
    private long msgTime;
    private ECMessageBody body;

    public static ECMessage createECMessage(Type type) {
        ECMessage message = new ECMessage();
        message.type = type;
        return message;
    }

    public Type getType() {
        return type;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setMsgStatus(MessageStatus msgStatus) {
        this.msgStatus = msgStatus;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public ECMessageBody getBody() {
        return body;
    }

    public void setBody(ECMessageBody body) {
        this.body = body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(type);
        out.writeSerializable(direction);
        out.writeSerializable(msgStatus);
        out.writeString(msgId);
        out.writeString(form);
        out.writeString(to);
        out.writeString(sessionId);
        out.writeString(userData);
        out.writeLong(msgTime);
        out.writeSerializable(body);
    }

    public static final Creator<ECMessage> CREATOR = new Creator<ECMessage>() {
        @Override
        public ECMessage createFromParcel(Parcel in) {
            ECMessage message = new ECMessage();
            message.type = (Type) in.readSerializable();
            message.direction = (Direction) in.readSerializable();
            message.msgStatus = (MessageStatus) in.readSerializable();
            message.msgId = in.readString();
            message.form = in.readString();
            message.to = in.readString();
            message.sessionId = in.readString();
            message.userData = in.readString();
            message.msgTime = in.readLong();
            message.body = (ECMessageBody) in.readSerializable();
            return message;
        }

        @Override
        public ECMessage[] newArray(int size) {
            return new ECMessage[size];
        }
    };
}
