package com.mibevel.PrimaryClassPhone.model.teacher;

import org.json.JSONObject;

/**
 * A teacher who can hold a live class.
 */
public class Teacher {
    private final String id;
    private final String name;
    private final String description;

    public Teacher(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        description = json.optString("description");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The teacher's VoIP account, which becomes the group's announcement. */
    public String getDescription() {
        return description;
    }
}
