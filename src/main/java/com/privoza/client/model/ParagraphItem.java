/*
 * A list item that wraps a nested paragraph plus item-level state: an isNew flag and a gradeMap.
 * Getters delegate to the paragraph and return null, 0 or false when there is none.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ParagraphItem extends JsonModel {
    /**
     * Set only by the JSON constructor. An item made with the no-arg constructor has no paragraph,
     * and replacing the "paragraph" key later does not update this field.
     */
    private Paragraph paragraph;

    public ParagraphItem() {
        super(new JSONObject());
    }

    public ParagraphItem(JSONObject json) {
        super(json);
        paragraph = getModel(Paragraph.class, "paragraph");
    }

    private List<String> getParagraphPtypes() {
        List<String> ptypes = new ArrayList<>();
        if (paragraph != null) {
            ptypes.addAll(paragraph.getPtypes());
        }
        return ptypes;
    }

    public boolean isNew() {
        // Only a value of exactly 1 counts as new, and a missing flag counts as not new.
        return getIntOrDefault("isNew", 0) == 1;
    }

    public void clearNew() {
        putInt("isNew", 0);
    }

    public String getTitle() {
        return paragraph != null ? paragraph.getTitle() : null;
    }

    public String getDescription() {
        // Read by key from the paragraph's JSON, since Paragraph has no getter for it.
        return paragraph != null ? paragraph.getString("description") : null;
    }

    public String getCoverImageUrl() {
        return paragraph != null ? paragraph.getCoverImageUrl() : null;
    }

    public String getBody() {
        return paragraph != null ? paragraph.getBody() : null;
    }

    public int getParagraphId() {
        return paragraph != null ? paragraph.getId() : 0;
    }

    public boolean isPortrait() {
        return paragraph != null && paragraph.isPortrait();
    }

    /**
     * Unlike Paragraph.getGradeEntries, the gradeMap comes from this item rather than the
     * paragraph. Keys are "paragraphId:type", and with no paragraph the list is empty.
     */
    public List<GradeEntry> getGradeEntries() {
        int paragraphId = getParagraphId();
        JsonModel gradeMap = getModelValue("gradeMap");
        List<GradeEntry> entries = new ArrayList<>();

        for (String type : getParagraphPtypes()) {
            GradeEntry entry = new GradeEntry();
            entry.putString("name", type);
            entry.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(paragraphId + ":" + type, 0));
            entry.putInt("paragraphId", paragraphId);
            entries.add(entry);
        }

        return entries;
    }
}
