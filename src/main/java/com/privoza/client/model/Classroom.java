/*
 * Typed accessors over a classroom's JSON: name, join code, catalogue id, student count and the
 * last message. Setters write straight into the same JSON object the getters read.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

public class Classroom extends JsonModel {
    public Classroom() {
        super(new JSONObject());
    }

    public Classroom(JSONObject json) {
        super(json);
    }

    public String getName() {
        return getString("name");
    }

    public void setCatalogueId(int catalogueId) {
        putInt("catalogueId", catalogueId);
    }

    public void setName(String name) {
        putString("name", name);
    }

    public String getJoinCode() {
        return getString("joinCode");
    }

    /**
     * Returned as a plain JsonModel wrapping the nested "lastMessage" object, not as a more
     * specific model type.
     */
    public JsonModel getLastMessage() {
        return getModelValue("lastMessage");
    }

    public int getStudentCount() {
        return getInt("studentCount");
    }

    public int getCatalogueId() {
        return getInt("catalogueId");
    }
}
