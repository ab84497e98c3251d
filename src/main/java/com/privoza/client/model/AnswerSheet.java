/*
 * Wraps an answer sheet's JSON and collects the image URL from each entry of its "answers" list.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AnswerSheet extends JsonModel {
    public AnswerSheet() {
        super(new JSONObject());
    }

    public AnswerSheet(JSONObject json) {
        super(json);
    }

    /**
     * Entries with no "image" value are skipped, so the list can be shorter than the answers and
     * is empty when there are none.
     */
    public List<String> getAnswerImages() {
        List<String> images = new ArrayList<>();
        for (JsonModel item : getModelList("answers")) {
            String imageUrl = item.getString("image");
            if (imageUrl != null) {
                images.add(imageUrl);
            }
        }
        return images;
    }
}
