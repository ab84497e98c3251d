/*
 * Wraps one paragraph of content: title, body, audio, images and a comma-separated list of
 * practice type codes. The codes are filtered and reordered by PracticeManager's type order. That
 * list drives both isInteractive and the per-type grade entries looked up in the nested gradeMap.
 */
package com.privoza.client.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class Paragraph extends JsonModel {
    public Paragraph() {
        super(new JSONObject());
    }

    public Paragraph(JSONObject json) {
        super(json);
    }

    /**
     * Takes the first entry of "images" and asks ThumbnailUrl for a version sized 320. Returns
     * null when there are no images.
     */
    public String getCoverImageUrl() {
        List<JsonModel> images = getModelList("images");
        if (ListUtils.isEmpty(images)) {
            return null;
        } else {
            String imageUrl = images.get(0).getString("image");
            return ThumbnailUrl.sizedUrl(imageUrl, 320);
        }
    }

    /**
     * Reads the images list as Word models. An index outside the list throws
     * IndexOutOfBoundsException.
     */
    public String getImageUrl(int index) {
        return getList(Word.class, "images").get(index).getImage();
    }

    public String getAudio() {
        return getString("audio");
    }

    public String getTitle() {
        return getString("title");
    }

    public String getBody() {
        return getString("body");
    }

    /**
     * Example: codes "b,x,a" with app order [a, b, c] give [a, b]. Codes missing from the app
     * order are dropped, and the result follows the app order rather than the stored order. Empty
     * or missing codes give an empty list.
     */
    public List<String> getPtypes() {
        List<String> types = new ArrayList<>();
        String typeCodes = getString("paragraphPtypes");
        List<String> localTypes = new ArrayList<>();
        if (!TextUtils.isEmpty(typeCodes)) {
            for (String typeCode : typeCodes.split(",")) {
                localTypes.add(typeCode);
            }
            //reorder the types to same as app defined.
            for (String type : PracticeManager.getInstance().getTypeOrder()) {
                if (localTypes.contains(type)) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    /**
     * A paragraphType of 1 makes the paragraph interactive outright. Otherwise it is interactive
     * only if its filtered types include pp_learn_new_word or pp_story_jigsaw.
     */
    public boolean isInteractive() {
        if (getIntOrDefault("paragraphType", 0) == 1) {
            return true;
        }
        for (String type : getPtypes()) {
            if (type.equals("pp_learn_new_word") ||
                    type.equals("pp_story_jigsaw")) {
                return true;
            }
        }
        return false;
    }

    public boolean isPortrait() {
        String orientation = getString("orientation");
        return (orientation != null && orientation.equals("portrait"));
    }


    /**
     * Builds one entry per filtered practice type. The grade is looked up in gradeMap under
     * "id:type", such as "42:pp_story_jigsaw". It defaults to 0 when the map or key is absent, so
     * hasGrade reports false.
     */
    public List<GradeEntry> getGradeEntries() {
        JsonModel gradeMap = getModelValue("gradeMap");
        List<GradeEntry> entries = new ArrayList<>();
        for (String type : getPtypes()) {
            GradeEntry entry = new GradeEntry();
            entry.putString("name", type);
            entry.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(getId() + ":" + type, 0));
            entry.putInt("paragraphId", getId());
            entries.add(entry);
        }
        return entries;
    }
}
