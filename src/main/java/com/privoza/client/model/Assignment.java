/*
 * Wraps an assignment's JSON and derives display data from it: catalogue names and cover, the
 * first class, and lists of GradeEntry rows per practice type. Each grade list starts from type
 * names. These come either from the comma-separated practiceTypes or sentencePtypes strings or
 * from the groups in pTypesConfig, and each name is paired with its score in gradeMap. The
 * ...Grades methods also attach accuracy and evalScore, which the private helpers find in the
 * matching accuracy-rate list. The ...Items methods and getAllGrades carry only the name, the
 * grade and, for findSomething types, the joined ids.
 */
package com.privoza.client.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Assignment extends JsonModel {
    /**
     * Starts from an empty JSONObject, so every getter sees no data until keys are put in.
     */
    public Assignment() {
        super(new JSONObject());
    }

    public Assignment(JSONObject json) {
        super(json);
    }

    // helpers

    private float paragraphEvalScore(List<JsonModel> rates, int id, String ptype) {
        // Only speak or imitate types carry an eval score; other types, and a miss, give 0. Within
        // an entry whose paragraphId matches, the accuracyRate list is searched for an equal
        // paragraphPtype. If that entry has no match, a later entry with the same id is still
        // tried.
        if (PracticeManager.isSpeakOrImitateType(ptype)) {
            for (JsonModel paragraphsAccuracyRate : rates) {
                if (paragraphsAccuracyRate.getJson().getIntValue("paragraphId") == id) {
                    for (JsonModel accuracyRate : paragraphsAccuracyRate.getModelList("accuracyRate")) {
                        if (accuracyRate.getJson().getString("paragraphPtype").equals(ptype)) {
                            return accuracyRate.getJson().getFloatValue("evalScore");
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns the evalScore of the first record whose field name equals ptype, or 0 when none
     * matches or ptype is not a speak or imitate type. Callers pass practiceType or sentencePtype
     * as name.
     */
    private float evalScoreByType(List<JsonModel> rates, String name, String ptype) {
        if (PracticeManager.isSpeakOrImitateType(ptype)) {
            for (JsonModel accuracyRate : rates) {
                if (accuracyRate.getString(name).equals(ptype)) {
                    return accuracyRate.getJson().getFloatValue("evalScore");
                }
            }
        }
        return 0f;
    }

    /**
     * Joins integer ids with commas and no trailing separator, e.g. [3, 7, 9] gives "3,7,9"; an
     * empty array gives "".
     */
    private String joinIds(JSONArray list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            int id = list.getIntValue(i);
            if (sb.length() == 0) sb.append(id);
            else sb.append("," + id);
        }
        return sb.toString();
    }

    /**
     * Appends every element followed by separator, then trims one trailing separator if the loop
     * ran at least once: [a, b] with "," builds "a,b," and ends as "a,b". An empty array skips the
     * trim and returns "".
     */
    private static String joinWithSeparator(JSONArray list, String separator) {
        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            sb.append(separator);
        }
        if (i > 0) {
            sb.delete(sb.length() - separator.length(), sb.length());
        }
        return sb.toString();
    }

    /**
     * The first paragraph whose id matches supplies its title. When none matches the result is
     * null, and getParagraphGrades then uses null as a map key.
     */
    private String paragraphTitleById(List<JsonModel> paragraphs, int id) {
        for (JsonModel p : paragraphs) {
            if (p.getJson().getIntValue("id") == id) {
                return p.getJson().getString("title");
            }
        }
        return null;
    }

    /**
     * Unlike paragraphEvalScore, this looks up accuracy for any ptype. Entries for other
     * paragraphs are skipped. Within a matching entry, the first accuracyRate item with an equal
     * paragraphPtype wins, and 0 is returned if none match.
     */
    private int paragraphAccuracy(List<JsonModel> rates, int id, String ptype) {
        for (JsonModel prate : rates) {
            if (prate.getJson().getIntValue("paragraphId") != id) continue;

            for (JsonModel jsonModel : prate.getModelList("accuracyRate")) {

                if (jsonModel.getJson().getString("paragraphPtype").equals(ptype)) {
                    return jsonModel.getJson().getIntValue("accuracyRate");
                }
            }
        }
        return 0;
    }

    /**
     * Linear search: the first record whose key field equals value gives its accuracyRate,
     * otherwise 0.
     */
    private int accuracyByKey(List<JsonModel> rates, String key, String value) {
        for (JsonModel accuracyRate : rates) {
            if (accuracyRate.getJson().getString(key).equals(value)) {
                return accuracyRate.getJson().getIntValue("accuracyRate");
            }
        }
        return 0;
    }

    // percentage of correct answers summed over all records of the given type
    private int accuracyPercent(List<JsonModel> rates, String name, String ptype) {
        // wrongCount accumulates correctCount values, not wrong ones. The break means only the
        // first matching nested entry of each record is counted.
        int wrongCount = 0;
        int totalCount = 0;
        for (JsonModel prate : rates) {
            for (JsonModel accuracyRate : prate.getModelList("accuracyRate")) {
                if (accuracyRate.getString(name).equals(ptype)) {
                    wrongCount += accuracyRate.getInt("correctCount");
                    totalCount += accuracyRate.getInt("totalCount");
                    break;
                }
            }
        }
        // Integer math truncates: matches of 3 of 4 and 5 of 6 give 8 * 100 / 10 = 80. A zero
        // correct sum returns 0 without dividing.
        return wrongCount == 0 ? 0 : wrongCount * 100 / totalCount;
    }

    // getters

    public Paragraph getParagraph(int id) {
        // Linear search over the paragraphs list; null when no id matches.
        for (Paragraph paragraph : getList(Paragraph.class, "paragraphs")) {
            if (paragraph.getId() == id) return paragraph;
        }
        return null;
    }

    public String getCoverUrl() {
        Catalogue catalogue = getModel(Catalogue.class, "catalogue");
        if (catalogue == null) {
            return null;
        }
        String coverUrl = catalogue.getString("coverUrl");
        // An empty or missing cover falls back to the parent catalogue's getCoverUrl; with no
        // parent the empty value is returned as it is.
        if (TextUtils.isEmpty(coverUrl)) {
            Catalogue parent = catalogue.getModel(Catalogue.class, "parent");
            if (parent != null) {
                coverUrl = parent.getCoverUrl();
            }
        }
        return coverUrl;
    }

    public String getFullTitle() {
        Catalogue catalogue = getModel(Catalogue.class, "catalogue");
        // Expects a catalogue to be present, since its parent is read without a null check.
        Catalogue parent = catalogue.getModel(Catalogue.class, "parent");
        String title = catalogue.getString("name");
        // With a parent, e.g. parent "Unit 1" and name "Lesson 2", the title becomes "Unit 1 -
        // Lesson 2"; otherwise it is the bare name.
        if (parent != null) {
            title = parent.getName() + " - " + title;
        }
        return title;
    }

    public String getName() {
        Catalogue catalogue = getModel(Catalogue.class, "catalogue");
        return catalogue == null ? "" : catalogue.getString("name");
    }

    public Catalogue getCatalogue() {
        return getModel(Catalogue.class, "catalogue");
    }

    public String getParentName() {
        Catalogue catalogue = getModel(Catalogue.class, "catalogue");
        // A missing catalogue and a missing parent both give an empty string rather than null.
        if (catalogue == null) return "";
        Catalogue parent = catalogue.getModel(Catalogue.class, "parent");
        return parent == null ? "" : parent.getName();
    }

    public int getTotalPoints() {
        return getIntOrDefault("totalPoints", 0);
    }


    public String getCatalogueName() {
        return getModel(Catalogue.class, "catalogue").getTestPreviewUrl();
    }

    public String getShareCode() {
        return getString("shareCode");
    }

    public int getCreatorId() {
        return getInt("creatorId");
    }

    public int getDoneStudentsCount() {
        return getInt("doneStudentsCount");
    }

    public boolean isFinished() {
        // Only status 1 counts as finished.
        return getInt("status") == 1;
    }

    public List<GradeEntry> getPracticeTypeGrades() {
        // gradeMap holds one score per type name; a null gradeMap makes every grade 0.
        JsonModel gradeMap = getModelValue("gradeMap");
        String practiceTypes = getString("practiceTypes");
        List<GradeEntry> list = new ArrayList<>();
        if (!TextUtils.isEmpty(practiceTypes)) {
            // Names follow the comma-separated practiceTypes string in order, so "a,b" yields two
            // entries. String.split drops trailing empty pieces, so "a,b," also yields two.
            for (String ptype : practiceTypes.split(",")) {
                GradeEntry grade = new GradeEntry();
                grade.putString("name", ptype);
                grade.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(ptype, 0));
                // Accuracy and evalScore both search wordsAccuracyRate by its practiceType field.
                grade.putInt("accuracy", accuracyByKey(getModelList("wordsAccuracyRate"), "practiceType", ptype));
                grade.putFloat("evalScore", evalScoreByType(getModelList("wordsAccuracyRate"), "practiceType", ptype));
                list.add(grade);
            }
        }
        return list;
    }

    public List<GradeEntry> getSentenceTypeGrades() {
        // Mirrors getPracticeTypeGrades, but names come from sentencePtypes and rates from
        // sentencesAccuracyRate, matched on sentencePtype.
        JsonModel gradeMap = getModelValue("gradeMap");
        String sentencePtypes = getString("sentencePtypes");
        List<GradeEntry> list = new ArrayList<>();
        if (!TextUtils.isEmpty(sentencePtypes)) {
            for (String ptype : sentencePtypes.split(",")) {
                GradeEntry grade = new GradeEntry();
                grade.putString("name", ptype);
                grade.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(ptype, 0));
                grade.putInt("accuracy", accuracyByKey(getModelList("sentencesAccuracyRate"), "sentencePtype", ptype));
                grade.putFloat("evalScore", evalScoreByType(getModelList("sentencesAccuracyRate"), "sentencePtype", ptype));
                list.add(grade);
            }
        }
        return list;
    }

    public List<GradeEntry> getFindSomethingGrades() {
        JsonModel gradeMap = getModelValue("gradeMap");
        List<GradeEntry> list = new ArrayList<>();
        // Names here come from the pTypesConfig groups rather than a string. With no config, or no
        // groups, the list stays empty.
        JsonModel testIdAndPtypeModel = getModelValue("pTypesConfig");

        if (testIdAndPtypeModel != null) {
            List<JsonModel> findSomethingPtypes = testIdAndPtypeModel.getModelList("findSomethingPtypes");
            if (ListUtils.size(findSomethingPtypes) <= 0) {
                return list;
            }
            for (JsonModel findSomethingPtype : findSomethingPtypes) {
                // Every ptype in a group shares the same ids string, e.g. findSomethings [3, 7]
                // gives "3,7".
                String ids = joinIds(findSomethingPtype.getJson().getJSONArray("findSomethings"));
                JSONArray ptypes = findSomethingPtype.getJson().getJSONArray("pTypes");

                for (int i = 0; i < ptypes.size(); i++) {
                    GradeEntry grade = new GradeEntry();
                    String ptype = ptypes.getString(i);
                    grade.putString("name", ptype);
                    grade.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(ptype, 0));
                    // Accuracy is aggregated across all findSomethingsAccuracyRate records by
                    // accuracyPercent, while evalScore is stored as the int 0 for every entry.
                    grade.putInt("accuracy", accuracyPercent(getModelList("findSomethingsAccuracyRate"), "findSomethingPtype", ptype));
                    grade.putInt("evalScore", 0);

                    grade.putString("ids", ids);
                    list.add(grade);
                }
            }
        }
        return list;
    }

    // keyed by paragraph title; only the first paragraph id of each entry is used
    public Map<String, List<GradeEntry>> getParagraphGrades() {
        JsonModel gradeMap = getModelValue("gradeMap");

        // A HashMap, so iteration order does not follow the config order. Groups whose first
        // paragraphs share a title, or both lack one, overwrite each other.
        Map<String, List<GradeEntry>> jsonModelLinkedHashMap = new HashMap<>();

        JsonModel testIdAndPtypeModel = getModelValue("pTypesConfig");
        if (testIdAndPtypeModel != null) {
            List<JsonModel> paragraphPtypes = testIdAndPtypeModel.getModelList("paragraphPtypes");
            if (paragraphPtypes == null) return jsonModelLinkedHashMap;
            for (JsonModel paragraphPtype : paragraphPtypes) {
                List<GradeEntry> list = new ArrayList<>();

                int paragraphId = paragraphPtype.getJson().getJSONArray("paragraphs").getIntValue(0);

                JSONArray ptypes = paragraphPtype.getJson().getJSONArray("pTypes");

                for (int i = 0; i < ptypes.size(); i++) {
                    GradeEntry grade = new GradeEntry();
                    // The name is prefixed with the paragraph id, e.g. paragraph 12 and type
                    // "read" give "12:read", and that prefixed name is the gradeMap key. Accuracy
                    // and evalScore are looked up with the unprefixed type.
                    String ptype = paragraphId + ":" + ptypes.getString(i);
                    grade.putString("name", ptype);
                    grade.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(ptype, 0));
                    grade.putInt("accuracy", paragraphAccuracy(getModelList("paragraphsAccuracyRate"), paragraphId, ptypes.getString(i)));
                    grade.putFloat("evalScore", paragraphEvalScore(getModelList("paragraphsAccuracyRate"), paragraphId, ptypes.getString(i)));
                    list.add(grade);

                }

                jsonModelLinkedHashMap.put(paragraphTitleById(getModelList("paragraphs"), paragraphId), list);
            }
        }

        return jsonModelLinkedHashMap;

    }

    /**
     * Builds a flat list holding only name and grade, in this order: practice types, sentence
     * types, findSomething types, then paragraph types.
     */
    public List<GradeEntry> getAllGrades() {
        JsonModel gradeMap = getModelValue("gradeMap");
        String practiceTypes = getString("practiceTypes");
        String sentencePtypes = getString("sentencePtypes");
        List<GradeEntry> list = new ArrayList<>();

        if (!TextUtils.isEmpty(practiceTypes)) {
            for (String practiceType : practiceTypes.split(",")) {
                GradeEntry grade = new GradeEntry();
                grade.putString("name", practiceType);
                grade.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(practiceType, 0));
                list.add(grade);
            }
        }

        if (!TextUtils.isEmpty(sentencePtypes)) {
            for (String sentencePtype : sentencePtypes.split(",")) {
                GradeEntry grade = new GradeEntry();
                grade.putString("name", sentencePtype);
                grade.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(sentencePtype, 0));
                list.add(grade);
            }
        }


        JsonModel testIdAndPtypeModel = getModelValue("pTypesConfig");

        if (testIdAndPtypeModel != null) {
            List<JsonModel> findSomethingPtypes = testIdAndPtypeModel.getModelList("findSomethingPtypes");
            // A null group list is skipped; an empty one simply adds nothing.
            if (findSomethingPtypes != null) {
                for (JsonModel findSomethingPtype : findSomethingPtypes) {
                    String ids = joinWithSeparator(findSomethingPtype.getJson().getJSONArray("findSomethings"), ",");
                    JSONArray ptypes = findSomethingPtype.getJson().getJSONArray("pTypes");

                    for (int i = 0; i < ptypes.size(); i++) {
                        GradeEntry grade = new GradeEntry();
                        String ptype = ptypes.getString(i);
                        grade.putString("name", ptype);
                        grade.putString("ids", ids);
                        grade.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(ptype, 0));
                        list.add(grade);
                    }
                }
            }
            List<JsonModel> paragraphPtypes = testIdAndPtypeModel.getModelList("paragraphPtypes");
            if (paragraphPtypes != null) {

                for (JsonModel paragraphPtype : paragraphPtypes) {
                    JSONArray paragraphId = paragraphPtype.getJson().getJSONArray("paragraphs");
                    JSONArray ptypes = paragraphPtype.getJson().getJSONArray("pTypes");

                    // Unlike getParagraphGrades, every paragraph in a group gets its own entries:
                    // paragraphs [4, 5] with types [x, y] give 4:x, 4:y, 5:x and 5:y.
                    for (int j = 0; j < paragraphId.size(); j++) {
                        int pid = paragraphId.getIntValue(j);

                        for (int i = 0; i < ptypes.size(); i++) {
                            GradeEntry grade = new GradeEntry();
                            String ptype = pid + ":" + ptypes.getString(i);
                            grade.putString("name", ptype);
                            grade.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(ptype, 0));
                            list.add(grade);

                        }
                    }
                }
            }
        }
        return list;
    }


    public Classroom getClassroom() {

        // Only the first entry of classes is used. When there is none, the three class getters
        // return null, "" or 0.
        List<Classroom> classroomList = getList(Classroom.class, "classes");
        return ListUtils.size(classroomList) > 0 ? classroomList.get(0) : null;
    }

    public String getClassName() {

        List<Classroom> classroomList = getList(Classroom.class, "classes");
        return ListUtils.size(classroomList) > 0 ? classroomList.get(0).getName() : "";
    }

    public int getClassId() {

        List<Classroom> classroomList = getList(Classroom.class, "classes");
        return ListUtils.size(classroomList) > 0 ? classroomList.get(0).getId() : 0;
    }

    public List<GradeEntry> getPracticeTypeItems() {

        // Gives the same names and grades as getPracticeTypeGrades, without the accuracy and
        // evalScore lookups.
        JsonModel gradeMap = getModelValue("gradeMap");
        String practiceTypes = getString("practiceTypes");
        List<GradeEntry> list = new ArrayList<>();
        if (!TextUtils.isEmpty(practiceTypes)) {
            for (String ptype : practiceTypes.split(",")) {
                GradeEntry grade = new GradeEntry();
                grade.putString("name", ptype);
                grade.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(ptype, 0));
                list.add(grade);
            }
        }
        return list;
    }

    public List<GradeEntry> getSentencePtypeItems() {
        JsonModel gradeMap = getModelValue("gradeMap");
        String sentencePtypes = getString("sentencePtypes");
        List<GradeEntry> list = new ArrayList<>();
        if (!TextUtils.isEmpty(sentencePtypes)) {
            for (String ptype : sentencePtypes.split(",")) {
                GradeEntry grade = new GradeEntry();
                grade.putString("name", ptype);
                grade.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(ptype, 0));
                list.add(grade);
            }
        }
        return list;
    }

    public List<GradeEntry> getFindSomethingItems() {

        // Gives the same entries as getFindSomethingGrades minus accuracy and evalScore; here the
        // ids are joined with joinWithSeparator.
        JsonModel gradeMap = getModelValue("gradeMap");
        JsonModel testIdAndPtypeModel = getModelValue("pTypesConfig");
        List<GradeEntry> list = new ArrayList<>();

        if (testIdAndPtypeModel != null) {
            List<JsonModel> findSomethingPtypes = testIdAndPtypeModel.getModelList("findSomethingPtypes");
            if (ListUtils.size(findSomethingPtypes) == 0) {
                return list;
            }
            for (JsonModel findSomethingPtype : findSomethingPtypes) {
                String ids = joinWithSeparator(findSomethingPtype.getJson().getJSONArray("findSomethings"), ",");
                JSONArray ptypes = findSomethingPtype.getJson().getJSONArray("pTypes");

                for (int i = 0; i < ptypes.size(); i++) {
                    GradeEntry grade = new GradeEntry();
                    grade.putString("name", ptypes.getString(i));
                    grade.putString("ids", ids);
                    grade.putInt("grade", gradeMap == null ? 0 : gradeMap.getIntOrDefault(ptypes.getString(i), 0));
                    list.add(grade);

                }
            }
        }

        return list;
    }
}
