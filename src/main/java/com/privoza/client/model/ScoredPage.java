/*
 * Record of a numeric score for one page of a path.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

public class ScoredPage extends JsonModel{
    public ScoredPage() {
        super(new JSONObject());
    }

    public ScoredPage(JSONObject json) {
        super(json);
    }

    /**
     * Builds a ScoredPage from scratch, storing path, page and score under the keys that the
     * getters read.
     */
    public ScoredPage(String path, int page, float score) {
        putString("path", path);
        putInt("page", page);
        putFloat("score", score);
    }

    public String getPath() {
        return getString("path");
    }

    public int getPage() {
        return getInt("page");
    }

    public float getScore() {
        return getFloat("score");
    }
}
