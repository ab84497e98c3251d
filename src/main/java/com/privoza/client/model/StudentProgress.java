/*
 * Progress snapshot for one student: the nested student, weekly plans per class and the word sets
 * not yet done. Each is parsed from the JSON on first access and memoized.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class StudentProgress extends JsonModel {
    public StudentProgress() {
        super(new JSONObject());
    }

    public StudentProgress(JSONObject jsonObject) {
        super(jsonObject);
    }

    public Student getStudent() {
        return this.getModel(Student.class, "student");
    }

    /**
     * Gathers word sets from every daily plan of every weekly plan whose class id matches, in plan
     * order and then day order. With no match the result is an empty list.
     */
    public List<Assignment> listWordSetsByClass(int classId) {
        List<Assignment> sets = new ArrayList<>();
        List<WeeklyPlan> plans = this.getClassWeeklyPlans();

        if (plans == null) {
            return sets;
        }

        for (WeeklyPlan plan : plans) {
            if (plan.getClazz().getId() == classId) {
                List<WeeklyPlan.DailyPlan> dailyPlans = plan.getWordsetPlans();

                for (WeeklyPlan.DailyPlan dailyPlan : dailyPlans) {
                    sets.addAll(dailyPlan.getWordsets());
                }
            }
        }

        return sets;
    }

    /**
     * Matches by id against "notDoneWordSets", so true means the set is still outstanding. A
     * different object with the same id also counts.
     */
    public boolean containsWordSet(Assignment set) {
        List<Assignment> sets = getNotDoneWordSets();

        for (Assignment wordSet : sets) {
            if (wordSet.getId() == set.getId()) {
                return true;
            }
        }

        return false;
    }

    public List<WeeklyPlan> getClassWeeklyPlans() {
        return this.getList(WeeklyPlan.class, "classWeeklyPlans");
    }

    public List<Assignment> getNotDoneWordSets() {
        return this.getList(Assignment.class, "notDoneWordSets");
    }
}
