/*
 * Child account model that extends UserModel with a birthday, a student code and a name setter
 * that writes straight to the JSON.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Student extends UserModel {
    private List<Object> items = new ArrayList<>();

    public Student(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String getBirthday() {
        return getString("birthday");
    }

    public void setName(String name) {
        this.putString("name", name);
    }

    public String getStudentCode() {
        return this.getString("studentCode");
    }
}
