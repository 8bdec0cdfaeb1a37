package com.mibevel.PrimaryClassPhone.model.room;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A live class: the server's room (its conference, call number and owner) with the IM group the
 * listeners chat in. The shelf passes it to the room under the extra "room".
 */
public class Room implements Serializable {
    private static final long serialVersionUID = 1L;

    private String roomId;
    private String groupId;
    private String confId;
    private String callNumber;
    private String ownerId;
    private String name;
    private String teacherId;
    private String teacherName;
    private String countryCode;
    private String startTime;
    private int maxMembers;
    private String infoUrl;
    private String previewUrl;
    private String countdown;

    public Room() {
    }

    /** A room as the server sends it. */
    public Room(JSONObject json) {
        roomId = json.optString("roomId");
        groupId = json.optString("groupId");
        confId = json.optString("confId");
        callNumber = json.optString("callNumber");
        ownerId = json.optString("ownerId");
        name = json.optString("name");
        teacherId = json.optString("teacherId");
        teacherName = json.optString("teacherName");
        countryCode = json.optString("countryCode");
        startTime = json.optString("startTime", "-1");
        maxMembers = json.optInt("maxMembers");
        infoUrl = json.optString("infoUrl");
        previewUrl = json.optString("previewUrl");
        countdown = json.optString("countdown");
    }

    public String getRoomId() {
        return roomId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getConfId() {
        return confId;
    }

    /** The conference number the room's voice call dials. */
    public String getCallNumber() {
        return callNumber;
    }

    /** The uid of the teacher who holds the class. */
    public String getOwnerId() {
        return ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The class's title is its name. */
    public String getTitle() {
        return name;
    }

    public String getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /** "yyyy-MM-dd HH:mm:ss", or "-1" when not set. */
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getMaxMembers() {
        return maxMembers;
    }

    public void setMaxMembers(int maxMembers) {
        this.maxMembers = maxMembers;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    /** Seconds until the start, negative once started. */
    public String getCountdown() {
        return countdown;
    }
}
