/*
 * Model for one learning report. It holds three lists of answer records (words, sentences,
 * paragraphs) and three lookup lists that map ids to display text. A record counts as correct only
 * when its isCorrect field equals 1. The counts and the accuracy are recomputed from the JSON on
 * every call, with no caching.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LearningReport extends JsonModel{
    public LearningReport() {
        super(new JSONObject());
    }

    public LearningReport(JSONObject json) {
        super(json);
    }

    /**
     * Counts every record of all three kinds, correct or not. getAccuracy uses it as the
     * denominator.
     */
    private int getTotalCount() {
        return 0 + ListUtils.size(getModelList("wordRecords")) + ListUtils.size(getModelList("sentenceRecords")) + ListUtils.size(getModelList("paragraphRecords"));
    }

    public String getStudentName() {
        return getModelValue("student").getString("name");
    }

    /**
     * Linear search of the "words" list by id. It returns null when no entry matches.
     */
    public String getWordText(int wordId) {
        for (JsonModel word : getModelList("words")) {
            if (word.getId() == wordId) {
                return word.getString("name");
            }
        }
        return null;
    }

    /**
     * Counts wrong records by rebuilding each of the three filtered lists.
     */
    public int getWrongCount() {
        return 0 + ListUtils.size(getWrongWords()) + ListUtils.size(getWrongSentences()) + ListUtils.size(getWrongParagraphs());
    }

    public String getSentenceText(int sentenceId) {
        for (JsonModel sentence : getModelList("sentences")) {
            if (sentence.getId() == sentenceId) {
                return sentence.getString("sentence");
            }
        }
        return null;
    }

    /**
     * Gives an integer percent, truncated. For example, 10 records with 3 wrong gives 70. Zero
     * records gives 0.
     */
    public int getAccuracy() {
        int wrong = getWrongCount();
        int total = getTotalCount();
        if (total == 0) {
            return 0;
        }
        return ((total - wrong) * 100) / total;
    }

    /**
     * Looks up the title by paragraph id with a linear scan, and returns null when the id is not
     * found.
     */
    public String getParagraphTitle(int paragraphId) {
        for (JsonModel paragraph : getModelList("paragraphs")) {
            if (paragraph.getId() == paragraphId) {
                return paragraph.getString("title");
            }
        }
        return null;
    }

    /**
     * The date lives on the nested "wordSet" object, not on the report itself.
     */
    public Date getFinishedAt() {
        return getModelValue("wordSet").getDate("finishedAt");
    }

    public List<JsonModel> getWrongWords() {
        List<JsonModel> wrongRecords = new ArrayList<>();
        for (JsonModel wordRecord : getModelList("wordRecords")) {
            // Any value other than 1 counts as wrong, so a record is not treated as correct unless
            // it says 1.
            if (wordRecord.getInt("isCorrect") != 1) {
                wrongRecords.add(wordRecord);
            }
        }
        return wrongRecords;
    }

    public List<JsonModel> getWrongSentences() {
        List<JsonModel> wrongRecords = new ArrayList<>();
        for (JsonModel sentRecord : getModelList("sentenceRecords")) {
            if (sentRecord.getInt("isCorrect") != 1) {
                wrongRecords.add(sentRecord);
            }
        }
        return wrongRecords;
    }

    public List<JsonModel> getWrongParagraphs() {
        List<JsonModel> wrongRecords = new ArrayList<>();
        for (JsonModel paraRecord : getModelList("paragraphRecords")) {
            if (paraRecord.getInt("isCorrect") != 1) {
                wrongRecords.add(paraRecord);
            }
        }
        return wrongRecords;
    }
}
