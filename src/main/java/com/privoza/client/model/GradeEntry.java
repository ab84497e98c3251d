/*
 * One grade for one practice type. Its name is either the type alone or "paragraphId:type", and
 * the label and paragraph id are split out of that name.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

public class GradeEntry extends JsonModel {
    public GradeEntry() {
        super(new JSONObject());
    }

    public GradeEntry(JSONObject json) {
        super(json);
    }

    /**
     * Example: name "42:pp_story_jigsaw" gives "pp_story_jigsaw", while a name with no colon is
     * returned whole.
     */
    public String getLabel() {
        String key = getString("name");
        if (key.contains(":")) {
            return key.substring(key.indexOf(":") + 1, key.length());
        } else {
            return key;
        }
    }

    /**
     * An explicit nonzero paragraphId wins. Only when it is 0 is the text before the first colon
     * parsed, so "42:x" gives 42. A non-numeric prefix makes Integer.valueOf throw
     * NumberFormatException.
     */
    public int getParagraphId() {
        int paragraphId = getInt("paragraphId");
        if (paragraphId == 0) {
            String paragraphIdWithType = getString("name");
            if (paragraphIdWithType.contains(":")) {
                paragraphId = Integer.valueOf(paragraphIdWithType.substring(0, paragraphIdWithType.indexOf(":")));
            } else {
                paragraphId = 0;
            }
        }
        return paragraphId;
    }

    public int getGrade() {
        return getInt("grade");
    }

    /**
     * A grade of 0 or below counts as ungraded.
     */
    public boolean hasGrade() {
        return getInt("grade") > 0;
    }
}
