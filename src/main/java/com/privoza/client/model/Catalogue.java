/*
 * Wraps one catalogue node. Practice and sentence types arrive as comma-separated text, which is
 * split, filtered against PracticeManager's type order and emitted in that order, so names absent
 * from the order are dropped and repeats collapse. Grades for those types come from the nested
 * "gradeMap" and default to 0. Ancestors are found by matching parent ids against the entries of
 * this node's "paths" list.
 */
package com.privoza.client.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Catalogue extends JsonModel {
    public Catalogue() {
        super(new JSONObject());
    }

    public Catalogue(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String getCoverUrl() {
        return getString("coverUrl");
    }

    public String getName() {
        return getString("name");
    }

    /**
     * Falls back to a count when no description is set; for example, wordCount 12 gives "12
     * words". With no positive count it returns the empty or null text unchanged.
     */
    public String getDescription() {
        String description = getString("description");

        if (!TextUtils.isEmpty(description)) {
            return description;
        }

        if (this.getInt("wordCount") > 0) {
            return this.getInt("wordCount") + " words";
        }

        return description;
    }

    public int getCatalogueType() {
        return getInt("catalogueType");
    }

    public int getViewType() {
        return this.getInt("viewType");
    }

    public String getTestPreviewUrl() {
        return this.getString("testPreviewUrl");
    }

    /**
     * Produces one entry per practice type, in type order. A missing "gradeMap", or a type absent
     * from it, gives grade 0.
     */
    public List<GradeEntry> getGrades() {
        JsonModel gradeMap = this.getModelValue("gradeMap");
        List<String> practiceTypes = this.getPracticeTypes();
        List<GradeEntry> result = new ArrayList<>();
        for(String type : practiceTypes){
            GradeEntry entry = new GradeEntry();
            entry.putString("name", type);
            entry.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(type, 0));
            result.add(entry);
        }
        return result;
    }

    /**
     * Practice-type entries come first, then sentence-type entries, each group in
     * PracticeManager's order. For practiceTypes "b,a,x" and an order of a, b, c, the first group
     * is a then b, and x is dropped.
     */
    public List<GradeEntry> getPracticeGrades() {
        JsonModel gradeMap = this.getModelValue("gradeMap");
        String practiceTypesText = getString("practiceTypes");
        List<String> practiceTypes = new ArrayList<>();
        List<GradeEntry> result = new ArrayList<>();
        List<String> typeOrder;
        String sentencePtypesText;
        String[] types;
        GradeEntry entry;

        // An empty or missing "practiceTypes" skips straight to the sentence types.
        if (!TextUtils.isEmpty(practiceTypesText)) {
            for (String type : practiceTypesText.split(",")) {
                practiceTypes.add(type);
            }

            typeOrder = PracticeManager.getInstance().getTypeOrder();

            for (String type : typeOrder) {
                if (practiceTypes.contains(type)) {
                    entry = new GradeEntry();
                    entry.putString("name", type);
                    entry.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(type, 0));
                    result.add(entry);
                }
            }
        }

        sentencePtypesText = this.getString("sentencePtypes");
        if (!TextUtils.isEmpty(sentencePtypesText)) {
            types = sentencePtypesText.split(",");
            // The list is reused, so it is emptied before it holds the sentence types; otherwise
            // the practice types would be matched a second time.
            practiceTypes.clear();

            for (String type : types) {
                practiceTypes.add(type);
            }

            typeOrder = PracticeManager.getInstance().getTypeOrder();

            for (String type : typeOrder) {
                if (practiceTypes.contains(type)) {
                    entry = new GradeEntry();
                    entry.putString("name", type);
                    entry.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(type, 0));
                    result.add(entry);
                }
            }
        }

        return result;
    }

    /**
     * Applies the same filtering as getPracticeGrades, without grades. The result is empty when
     * the text is empty or missing.
     */
    public List<String> getPracticeTypes() {
        String practiceTypesText = this.getString("practiceTypes");
        List<String> practiceTypes = new ArrayList<>();
        List<String> result = new ArrayList<>();

        if (!TextUtils.isEmpty(practiceTypesText)) {
            for (String type : practiceTypesText.split(",")) {
                practiceTypes.add(type);
            }

            List<String> typeOrder = PracticeManager.getInstance().getTypeOrder();

            for (String type : typeOrder) {
                if (practiceTypes.contains(type)) {
                    result.add(type);
                }
            }
        }

        return result;
    }

    public List<GradeEntry> getSentenceGrades() {
        JsonModel gradeMap = this.getModelValue("gradeMap");
        List<String> sentencePtypes = this.getSentenceTypes();
        List<GradeEntry> result = new ArrayList<>();

        for (String type : sentencePtypes) {
            GradeEntry entry = new GradeEntry();
            entry.putString("name", type);
            entry.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(type, 0));
            result.add(entry);
        }

        return result;
    }

    /**
     * Sentence-type counterpart of getPracticeTypes, read from "sentencePtypes".
     */
    public List<String> getSentenceTypes() {
        String sentencePtypesText = getString("sentencePtypes");
        List<String> sentencePtypes = new ArrayList<>();
        List<String> result = new ArrayList<>();

        if (!TextUtils.isEmpty(sentencePtypesText)) {
            for (String type : sentencePtypesText.split(",")) {
                sentencePtypes.add(type);
            }

            List<String> typeOrder = PracticeManager.getInstance().getTypeOrder();

            for (String type : typeOrder) {
                if (sentencePtypes.contains(type)) {
                    result.add(type);
                }
            }
        }

        return result;
    }

    /**
     * Returns 0 when "parentId" is missing, because getInt uses fastjson's primitive getter.
     */
    public int getParentId() {
        return getInt("parentId");
    }

    /**
     * Returns the first "paths" entry whose id equals parentId, or null. With parentId 0, an entry
     * that lacks an id also matches.
     */
    public Catalogue getParent() {
        for (Catalogue c : this.getList(Catalogue.class, "paths")) {
            if (c.getId() == this.getParentId()) {
                return c;
            }
        }

        return null;
    }

    /**
     * Tries the parent's own "paths" first. If that yields nothing, it looks in this node's
     * "paths" for the entry whose id is the parent's parentId. Returns null when there is no
     * parent.
     */
    public Catalogue getGrandparent() {
        Catalogue parent = this.getParent();

        if (parent == null) {
            return null;
        }

        Catalogue grandparent = parent.getParent();

        if (grandparent != null) {
            return grandparent;
        }

        List<Catalogue> paths = this.getList(Catalogue.class, "paths");

        for (Catalogue c : paths) {
            if (c.getId() == parent.getParentId()) {
                return c;
            }
        }

        return null;
    }
}
