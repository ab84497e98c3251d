/*
 * Holds a class's results for one assignment: a students list and a records list linked by
 * studentId. getRankedStudents pairs each student with status 1 with their record and sorts them
 * by wrong answers, most first. getPendingStudents collects status 0 and status 2 students with a
 * completed count used for progress text.
 */
package com.privoza.client.model;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AssignmentStats extends JsonModel {
    public AssignmentStats() {
        super(new JSONObject());
    }

    public AssignmentStats(JSONObject json) {
        super(json);
    }

    /**
     * Returns the first record whose studentId matches, or null when the student has none.
     * RankedStudent treats a null record as zero wrong answers and zero accuracy.
     */
    public JsonModel getRecordByStudent(int id) {
        for (JsonModel jsonModel : getModelList("records")) {
            if (jsonModel.getInt("studentId") == id) {
                return jsonModel;
            }
        }
        return null;
    }

    // students with status 1, most wrong answers first
    public List<RankedStudent> getRankedStudents() {
        List<RankedStudent> result = new ArrayList<>();
        for (UserModel student : getList(UserModel.class, "students")) {
            if (student.getInt("status") == 1) {
                JsonModel stats = getRecordByStudent(student.getId());
                result.add(new RankedStudent(student, stats));
            }
        }
        // Collections.sort is stable, so students with equal wrong counts keep their order in the
        // students list.
        Collections.sort(result);
        return result;
    }

    public List<PendingStudent> getPendingStudents() {
        List<PendingStudent> result = new ArrayList<>();
        for (UserModel student : getList(UserModel.class, "students")) {
            int status = student.getInt("status");
            // Status 0 counts as nothing completed and status 2 uses the number of keys in the
            // student's gradeMap; other statuses are left out.
            if (status == 0) {
                result.add(new PendingStudent(student, 0));
            } else if (status == 2) {
                int count = student.getModelValue("gradeMap").getJson().keySet().size();
                result.add(new PendingStudent(student, count));
            }
        }
        return result;
    }

    public static class RankedStudent extends UserModel implements Comparable {
        private JsonModel stats;

        public RankedStudent(UserModel student, JsonModel stats) {
            super(student.getJson());
            this.stats = stats;
        }

        public int getWrongCount() {
            // Wrong answers are totalCount minus correctCount, e.g. 10 and 7 give 3.
            return stats == null ? 0 : stats.getInt("totalCount") - stats.getInt("correctCount");
        }

        public int compareWrongCount(RankedStudent o) {
            int lhs = getWrongCount();
            int rhs = o.getWrongCount();
            // The order is reversed: 5 against 2 gives -1, so more wrong answers sort first.
            return lhs == rhs ? 0 : lhs > rhs ? -1 : 1;
        }

        @Deprecated
        public String getFinishedAtText(Context context) {
            return TimeFormatter.formatDayRelative(context, getDate("finishedAt"), false);
        }

        public int getAccuracyRate() {
            return stats == null ? 0 : stats.getInt("accuracyRate");
        }

        @Override
        public int compareTo(Object another) {
            // Because Comparable is raw, this cast is needed, and comparing with anything other
            // than a RankedStudent throws ClassCastException.
            return compareWrongCount((RankedStudent) another);
        }
    }

    public static class PendingStudent extends UserModel {
        private int completedCount;

        public PendingStudent(UserModel student, int completed) {
            super(student.getJson());
            this.completedCount = completed;
        }

        public String formatProgress(int total) {
            // For example, completedCount 3 and total 5 give "3/5".
            return String.format("%d/%d", completedCount, total);
        }
    }
}
