/*
 * Read-only wrapper over a message's JSON that exposes its title and message type strings.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

public class Message2 extends JsonModel {
    public Message2() {
        super(new JSONObject());
    }

    public Message2(JSONObject json) {
        super(json);
    }

    public String getTitle() {
        return getString("title");
    }

    public String getMessageType() {
        return getString("messageType");
    }
}
