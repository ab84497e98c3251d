/*
 * Card holding a 320-sized image URL and a "wordIds" array.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

public class WordCard extends JsonModel {
    public WordCard() {
        super(new JSONObject());
    }

    public WordCard(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String getImage() {
        return ThumbnailUrl.sizedUrl(getString("image"), 320);
    }

    /**
     * Tests membership by value in the "wordIds" array.
     */
    public boolean containsWordId(int wordId) {
        return json.getJSONArray("wordIds").contains(wordId);
    }
}
