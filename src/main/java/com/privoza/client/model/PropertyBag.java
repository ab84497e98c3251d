/*
 * JSON model that exposes the raw key operations of its backing object.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

public class PropertyBag extends JsonModel{
    public PropertyBag() {
        super(new JSONObject());
    }

    public PropertyBag(JSONObject json) {
        super(json);
    }

    /**
     * Returns the value that was removed, or null when the property was absent.
     */
    public Object removeProperty(String property) {
        return json.remove(property);
    }

    public Set<String> getKeys() {
        return json.keySet();
    }
}
