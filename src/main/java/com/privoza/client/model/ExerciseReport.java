/*
 * Turns an exercise's JSON lists (words, sentences, paragraphs, findSomethings, students and
 * records) into report rows for one practiceType given at construction. Mistake methods walk each
 * item list and tally the matching records, keeping only items with at least one mistake, in item
 * order. getStudentScores and getEvaluations group records by studentId. The practiceType decides,
 * through PracticeManager, whether records are read as eval scores or as right and wrong answers,
 * and whether evaluations show word names or sentence text. The id lookups throw
 * IllegalArgumentException when an id is absent.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExerciseReport extends JsonModel {
    /**
     * Fixed for the report's lifetime; it selects the scoring mode and the text lookup in
     * getEvaluations and getStudentScores.
     */
    private String practiceType;

    public ExerciseReport(String practiceType) {
        super(new JSONObject());
        this.practiceType = practiceType;
    }

    public ExerciseReport(String practiceType, JSONObject json) {
        super(json);
        this.practiceType = practiceType;
    }

    /**
     * Throws IllegalArgumentException rather than returning null when no word has itemId;
     * sentenceTextById and getStudent behave the same way.
     */
    private String wordNameById(int itemId) {
        for (JsonModel word : getModelList("words")) {
            if (word.getId() == itemId) {
                return word.getString("name");
            }
        }
        throw new IllegalArgumentException();
    }

    private String sentenceTextById(int itemId) {
        for (JsonModel sentence : getModelList("sentences")) {
            if (sentence.getId() == itemId) {
                return sentence.getString("sentence");
            }
        }
        throw new IllegalArgumentException();
    }

    public UserModel getStudent(int studentId) {
        for (JsonModel student : getModelList("students")) {
            if (studentId == student.getId()) {
                return new UserModel(student.getJson());
            }
        }
        throw new IllegalArgumentException();
    }

    public List<WordCount> getWordMistakes() {
        List<WordCount> wordCounts = new ArrayList<>();
        for (JsonModel word : getModelList("words")) {
            String wordName = word.getString("name");
            int wrongCount = 0;

            // Counts records, not answers: each record for the word whose isCorrect is not 1 adds
            // one. Every word rescans all records.
            for (JsonModel record : getModelList("records")) {
                if (record.getInt("wordId") == word.getId() && record.getInt("isCorrect") != 1) {
                    wrongCount++;
                }
            }

            if (wrongCount > 0) {
                wordCounts.add(new WordCount(wordName, wrongCount));
            }
        }
        return wordCounts;
    }

    // the last record matching both ids wins
    public List<JsonModel> getPayloads(int studentId, int paragraphId) {
        // When nothing matches, the empty list created here is returned.
        List<JsonModel> payLoads = new ArrayList<>();
        for (JsonModel record : getModelList("records")) {
            payLoads = studentId == record.getInt("studentId") && paragraphId == record.getInt("paragraphId") ? record.getModelList("payload") : payLoads;
        }
        return payLoads;
    }

    public List<WordCount> getSentenceMistakes() {
        List<WordCount> wordCounts = new ArrayList<>();
        for (JsonModel sentence : getModelList("sentences")) {
            String wordName = sentence.getString("sentence");
            int wrongCount = 0;

            for (JsonModel record : getModelList("records")) {
                if (record.getInt("sentenceId") == sentence.getId() && record.getInt("isCorrect") != 1) {
                    wrongCount++;
                }
            }

            if (wrongCount > 0) {
                wordCounts.add(new WordCount(wordName, wrongCount));
            }
        }
        return wordCounts;
    }

    public List<EvalRecord> getEvaluations(int studentId) {
        List<EvalRecord> evalRecords = new ArrayList<>();
        for (JsonModel record : getModelList("records")) {
            if (studentId == record.getInt("studentId")) {
                JsonModel paragraphPayloads = record.getModelValue("payload");
                String voice = null;
                // voice stays null for a record without a payload.
                if (paragraphPayloads != null) {
                    voice = paragraphPayloads.getString("voice");
                }
                // Listen types show the word's name and other types the sentence's text. An id
                // missing from the lists throws from the lookup.
                String text = PracticeManager.isListenType(practiceType) ?
                        wordNameById(record.getInt("wordId")) : sentenceTextById(record.getInt("sentenceId"));
                evalRecords.add(new EvalRecord(text, record.getFloat("evalScore"), voice));
            }

        }
        // Sorted ascending by evalScore, so the lowest-scored items come first.
        Collections.sort(evalRecords, new Comparator<EvalRecord>() {
            @Override
            public int compare(EvalRecord lhs, EvalRecord rhs) {
                return Float.compare(lhs.score, rhs.score);
            }
        });
        return evalRecords;
    }

    public List<WordCount> getFindSomethingMistakes() {
        List<WordCount> wordCounts = new ArrayList<>();
        for (JsonModel findSomething : getModelList("findSomethings")) {
            String wordName = findSomething.getString("name");
            int wrongCount = 0;
            for (JsonModel wordCount : getModelList("records")) {
                // Unlike the word and sentence counts, this sums each record's wrongAnswers, e.g.
                // two records with 2 and 3 give 5.
                wrongCount = wordCount.getInt("findSomethingId") == findSomething.getId() ? wordCount.getInt("wrongAnswers") + wrongCount : wrongCount;
            }
            if (wrongCount > 0) {
                wordCounts.add(new WordCount(wordName, wrongCount));
            }
        }
        return wordCounts;
    }

    public List<WordCount> getParagraphMistakes() {
        List<WordCount> wordCounts = new ArrayList<>();
        for (JsonModel paragraph : getModelList("paragraphs")) {
            String wordName = paragraph.getString("title");
            int wrongCount = 0;
            for (JsonModel wordCount : getModelList("records")) {
                // Sums wrongAnswers the same way as getFindSomethingMistakes, matched on
                // paragraphId and labelled with the paragraph title.
                wrongCount = wordCount.getInt("paragraphId") == paragraph.getId() ? wordCount.getInt("wrongAnswers") + wrongCount : wrongCount;
            }
            if (wrongCount > 0) {
                wordCounts.add(new WordCount(wordName, wrongCount));
            }
        }
        return wordCounts;
    }

    public List<StudentScore> getStudentScores() {
        List<StudentScore> scores = new ArrayList<>();
        for (JsonModel student : getModelList("students")) {
            int studentId = student.getId();
            float evalScore = 0;
            String studentName = student.getString("name");
            int count = 0;
            int studentCount = 0;

            for (JsonModel record : getModelList("records")) {
                if (record.getInt("studentId") == studentId) {
                    // Speak and imitate types only sum evalScore and count records, so an average
                    // can be taken.
                    if (PracticeManager.isSpeakOrImitateType(practiceType)) {
                        evalScore = evalScore + record.getFloat("evalScore");
                        count++;
                    } else {
                        int right = record.getInt("rightAnswers");
                        int wrong = record.getInt("wrongAnswers");
                        // A record with no right or wrong totals counts as one answer, wrong when
                        // isCorrect is not 1; otherwise all its answers count. Example: a record
                        // with 7 right and 3 wrong, plus a 0/0 record with isCorrect 0, gives
                        // count 11 and studentCount 4, so accuracy is 700 / 11 = 63.
                        if (right + wrong == 0) {
                            count++;
                            if (record.getInt("isCorrect") != 1) {
                                studentCount++;
                            }
                        } else {
                            count = count + (wrong + right);
                            studentCount = studentCount + wrong;
                        }
                    }
                }
            }

            if (PracticeManager.isSpeakOrImitateType(practiceType)) {
                // Averages evalScore over the student's records. Only averageScore is set, so
                // wrongCount and accuracy stay 0.
                scores.add(new StudentScore(studentId, studentName, evalScore / count));
            } else {
                // Integer percentage truncates, e.g. 10 answers with 3 wrong gives 70. With count
                // 0 the accuracy is 0.
                scores.add(new StudentScore(studentId, studentName, studentCount, count == 0 ? 0 : (count - studentCount) * 100 / count));
            }
        }

        // Averages sort ascending, lowest first; otherwise a higher wrongCount comes first. Ties
        // keep the students-list order because the sort is stable.
        if (PracticeManager.isSpeakOrImitateType(practiceType)) {
            Collections.sort(scores, new Comparator<StudentScore>() {
                @Override
                public int compare(StudentScore lhs, StudentScore rhs) {
                    return Float.compare(lhs.averageScore, rhs.averageScore);
                }
            });
        } else {
            Collections.sort(scores, new Comparator<StudentScore>() {
                @Override
                public int compare(StudentScore arg0, StudentScore rhs) {
                    return arg0.wrongCount == rhs.wrongCount ? 0 : arg0.wrongCount > rhs.wrongCount ? -1 : 1;
                }
            });
        }

        return scores;
    }

    public static class WordCount {
        public String text;
        public int count;

        public WordCount(String text, int count) {
            this.text = text;
            this.count = count;
        }
    }

    /**
     * Each constructor fills only its own fields; the rest keep the Java default of 0.
     */
    public static class StudentScore {
        public int studentId;
        public String studentName;
        public int wrongCount;
        public int accuracy;
        public float averageScore;

        public StudentScore(int studentId, String studentName, float averageScore) {
            this.studentId = studentId;
            this.studentName = studentName;
            this.averageScore = averageScore;
        }

        public StudentScore(int studentId, String studentName, int wrongCount, int accuracy) {
            this.studentId = studentId;
            this.studentName = studentName;
            this.wrongCount = wrongCount;
            this.accuracy = accuracy;
        }
    }

    public static class EvalRecord {
        public String text;
        public float score;
        public String voice;

        public EvalRecord(String text, float score, String voice) {
            this.text = text;
            this.score = score;
            this.voice = voice;
        }
    }
}
