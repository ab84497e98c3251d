/*
 * Lesson wrapper over JSON. The title comes from "name", and the image and questions come from the
 * nested "body" object.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.util.ListUtils;

public class Lesson extends JsonModel{
    public Lesson() {
        super(new JSONObject());
    }

    public Lesson(JSONObject json) {
        super(json);
    }

    public String getTitle() {
        return getString("name");
    }

    public String getImageUrl() {
        return getModelValue("body").getString("imageUrl");
    }

    public int getQuestionCount() {
        // This counts the entries of body.questions. The questions themselves are not inspected.
        return ListUtils.size(getModelValue("body").getModelList("questions"));
    }

    public int getCatalogueId() {
        return getInt("catalogueId");
    }
}
