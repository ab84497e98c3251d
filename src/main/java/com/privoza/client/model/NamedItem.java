/*
 * Post that adds a name getter and identity by id.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

public class NamedItem extends Post {
    public NamedItem() {
        super(new JSONObject());
    }

    public NamedItem(JSONObject json) {
        super(json);
    }

    public String getName() {
        return getString("name");
    }

    public boolean equals(Object o) {
        // Only getId() is compared. Two items with the same id are equal even when their names or
        // other fields differ.
        return (o instanceof NamedItem) && getId() == ((NamedItem) o).getId();
    }
}
