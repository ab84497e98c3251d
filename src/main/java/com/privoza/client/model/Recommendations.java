/*
 * Wraps a "recommendItems" list, in which each item carries a "ptype" string.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.util.ListUtils;

import java.util.Iterator;

public class Recommendations extends JsonModel{
    public Recommendations() {
        super(new JSONObject());
    }

    public Recommendations(JSONObject json) {
        super(json);
    }

    public int getRecommendCount() {
        return ListUtils.size(getModelList("recommendItems"));
    }

    /**
     * Scans the items in order and stops at the first one whose ptype equals the given type. The
     * match uses String.equals, so it is case-sensitive.
     */
    public boolean hasRecommendType(String type) {
        Iterator iterator = getModelList("recommendItems").iterator();
        boolean found;
        while (iterator.hasNext()) {
            if (((JsonModel) iterator.next()).getString("ptype").equals(type)) {
                found = true;
                return found;
            }
        }
        found = false;
        return found;
    }
}
