/*
 * Classroom subtype built from JSON that adds no behavior of its own.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

public class ClassRoomSummary extends Classroom {
    public ClassRoomSummary(JSONObject jsonObject) {
        super(jsonObject);
    }
}
