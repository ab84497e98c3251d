/*
 * Classroom built from a JSON object. ClassRepository uses it as the element type when it parses
 * student class lists.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

public class ClassItem extends Classroom{
    public ClassItem(JSONObject json) {
        super(json);
    }
}
