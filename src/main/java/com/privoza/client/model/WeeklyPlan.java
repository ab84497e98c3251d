/*
 * Weekly plan of one class. Its class, messages and "weeklyPlans" object are parsed into fields by
 * bindFields in the JSON constructor and again in setJson; the no-argument constructor skips this
 * and leaves them null. Start, end and today dates come from dash-separated text in that nested
 * object. Daily plans are matched to calendar days by their "effectiveDate" text.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeeklyPlan extends JsonModel {
    private List<Message2> messages;
    private JsonModel weeklyPlans;
    private Classroom clazz;

    public WeeklyPlan() {
        super(new JSONObject());
    }

    public WeeklyPlan(JSONObject jsonObject) {
        super(jsonObject);
        bindFields();
    }

    /**
     * Expects year, month and day separated by dashes. The month is decremented because Calendar
     * months start at 0. The time of day remains the current time taken by Calendar.getInstance.
     */
    private static Date parseDate(String dateText) {
        String parts[] = dateText.split("-");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        return calendar.getTime();
    }

    private void bindFields() {
        clazz = this.getModel(Classroom.class, "clazz");
        messages = this.getList(Message2.class, "messages");
        weeklyPlans = this.getModelValue("weeklyPlans");
    }

    /**
     * dayOfWeek is an offset from the start date: 0 looks for the plan on the start date and 1 for
     * the next day. That day is formatted by TimeFormatter and compared with each daily plan's
     * "effectiveDate" text. Returns null when there is no start date or no plan matches.
     */
    public DailyPlan findDayPlan(int dayOfWeek) {
        Date date = this.getStartDate();

        if (date == null) {
            return null;
        }

        String dateString = TimeFormatter.formatDate(TimeFormatter.addDays(date, dayOfWeek)).toString();
        List<DailyPlan> weeklyPlans = this.getWordsetPlans();

        for (DailyPlan plan : weeklyPlans) {
            if (dateString.equals(plan.getString("effectiveDate"))) {
                return plan;
            }
        }

        return null;
    }

    public Classroom getClazz() {
        return clazz;
    }

    @Override
    public void setJson(JSONObject json) {
        // super.setJson drops the memoized models, so bindFields re-parses from the new object
        // instead of keeping the old class and messages.
        super.setJson(json);
        bindFields();
    }

    public List<Message2> getMessages() {
        return messages;
    }

    public Date getStartDate() {
        return weeklyPlans == null ? null : parseDate(weeklyPlans.getString("start"));
    }

    public Date getEndDate() {
        return weeklyPlans == null ? null : parseDate(weeklyPlans.getString("end"));
    }

    public Date getTodayDate() {
        return weeklyPlans == null ? null : parseDate(weeklyPlans.getString("today"));
    }

    /**
     * Returns an empty list rather than null when there is no "weeklyPlans" object.
     */
    public List<DailyPlan> getWordsetPlans() {
        return weeklyPlans == null ? new ArrayList<DailyPlan>() : this.weeklyPlans.getList(DailyPlan.class, "wordsetPlans");
    }

    public static class DailyPlan extends JsonModel {
        public DailyPlan() {
            super(new JSONObject());
        }

        public DailyPlan(JSONObject jsonObject) {
            super(jsonObject);
        }

        public List<WordsetConfig> getWordsetConfigs() {
            return this.getList(WordsetConfig.class, "wordsetConfig");
        }

        public List<Assignment> getWordsets() {
            return this.getList(Assignment.class, "wordsets");
        }

        /**
         * A day without word sets counts as completed. Otherwise it returns false as soon as any
         * grade entry of any set lacks a grade.
         */
        public boolean isCompleted() {
            List<Assignment> wordsets = this.getWordsets();

            if (ListUtils.size(wordsets) == 0) {
                return true;
            }

            for (Assignment wordset : wordsets) {
                for (GradeEntry entry: wordset.getAllGrades()) {
                    if (!entry.hasGrade()) {
                        return false;
                    }
                }
            }

            return true;
        }

        public int getLowestGrade() {
            List<Assignment> wordsets = this.getWordsets();

            if (ListUtils.size(wordsets) == 0) {
                return 0;
            }

            // Starts at 3, so the result is the lowest grade capped at 3: grades 2, 1 and 3 give
            // 1, and sets with no grade entries leave it at 3. No word sets at all gives 0.
            int lowestGrade = 3;

            for (Assignment wordset : wordsets) {
                for (GradeEntry entry : wordset.getAllGrades()) {
                    int grade = entry.getGrade();

                    if (grade < lowestGrade) {
                        lowestGrade = grade;
                    }
                }
            }

            return lowestGrade;
        }

        /**
         * Per-set settings of a daily plan: a catalogue id and a practice type read from "ptype".
         */
        public static class WordsetConfig extends JsonModel {
            public WordsetConfig() {
                super(new JSONObject());
            }

            public WordsetConfig(JSONObject jsonObject) {
                super(jsonObject);
            }

            public int getCatalogue() {
                return this.getInt("catalogue");
            }

            public String getPracticeType() {
                return this.getString("ptype");
            }
        }
    }
}
