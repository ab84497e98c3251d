/*
 * Wraps a fastjson JSONObject behind typed getters and setters. Nested objects and arrays become
 * JsonModel subclasses on first access and are memoized in attributes under their key, so repeated
 * calls return the same non-null instances. The memo and the JSON must agree: setJson and
 * clearCache empty the memo and putList writes both, while the other put methods change only the
 * JSON. Subclasses are created by reflection and need a public constructor taking one JSONObject.
 */
package com.privoza.client.model;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONAware;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonModel implements JSONAware {
    protected JSONObject json;
    /**
     * Memo of parsed nested models and lists, keyed by JSON key.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Stamps "createdAt" with the current time as RFC 3339 text.
     */
    public JsonModel() {
        this.json = new JSONObject();
        this.putDate("createdAt", new Date());
    }

    public JsonModel(JSONObject jsonObject) {
        this.json = jsonObject;

        // A null object is replaced by an empty one, so getters never dereference a null json.
        if (this.json == null) {
            this.json = new JSONObject();
        }
    }

    /**
     * Stores each model's own JSONObject rather than a copy, so later edits to a model show up in
     * the array.
     */
    private static JSONArray toJsonArray(List<? extends JsonModel> list) {
        if (list == null) {
            return null;
        }

        JSONArray array = new JSONArray();

        for (JsonModel model : list) {
            array.add(model.getJson());
        }

        return array;
    }

    /**
     * Any reflection failure yields null instead of an exception. That includes a class without a
     * public (JSONObject) constructor, such as a non-static inner class.
     */
    public static <T extends JsonModel> T parseObject(Class<T> className, JSONObject jsonObject) {
        T result = null;

        try {
            result = jsonObject == null ? null : className.getConstructor(JSONObject.class).newInstance(jsonObject);
        } catch (Exception e) {
            // Do nothing
        }

        return result;
    }

    /**
     * Never returns null: a null or empty array gives a new empty list. Elements that are not
     * objects, or that fail to parse, become null entries.
     */
    public static <T extends JsonModel> List<T> parseArray(Class<T> className, JSONArray array) {
        if (array == null || array.isEmpty()) {
            return new ArrayList<T>();
        }

        List<T> list = new ArrayList<T>(array.size());
        for (int i = 0, len = array.size(); i < len; ++ i) {
            list.add(parseObject(className, array.getJSONObject(i)));
        }

        return list;
    }

    public static JsonModel wrap(JSONObject jsonObject) {
        return jsonObject == null ? null : new JsonModel(jsonObject);
    }

    public void clearCache() {
        this.attributes.clear();
    }

    /**
     * The memo is keyed only by name, so asking for the same key with a different class returns
     * the list built for the first class. An empty parsed list is memoized too.
     */
    public <T extends JsonModel> List<T> getList(Class<T> className, String attribute) {
        Object o = this.attributes.get(attribute);

        if (o != null) {
            return (List<T>) o;
        }

        List<T> list = parseArray(className, this.json.getJSONArray(attribute));
        this.attributes.put(attribute, list);
        return list;
    }


    public void setJson(JSONObject json) {
        this.attributes.clear();
        this.json = json;
    }

    public void putFloat(String key, float value) {
        this.json.put(key, value);
    }

    public void putLong(String key, long value) {
        this.json.put(key, value);
    }

    public void putModel(String key, JsonModel model) {
        this.json.put(key, model.getJson());
    }

    public void putString(String key, String value) {
        this.json.put(key, value);
    }

    /**
     * format3339(false) includes the time of day, not only the date.
     */
    public void putDate(String key, Date date) {
        Time time = new Time();
        time.set(date.getTime());
        this.putString(key, time.format3339(false));
    }

    public void putList(String key, List<? extends JsonModel> list) {
        this.attributes.put(key, list);
        this.json.put(key, toJsonArray(list));
    }

    public void putBoolean(String key, boolean value) {
        this.json.put(key, value);
    }

    /**
     * Checks for the key rather than the value, so a key present with a null value yields
     * getIntValue's 0 instead of def.
     */
    public int getIntOrDefault(String key, int def) {
        return this.json.containsKey(key) ? this.json.getIntValue(key) : def;
    }

    /**
     * A missing object parses to null. Because a null memo entry looks absent, it is parsed again
     * on each call.
     */
    public <T extends JsonModel> T getModel(Class<T> className, String attribute) {
        Object value = this.attributes.get(attribute);
        T r;

        if (value != null) {
            r = (T) value;
        } else {
            r = parseObject(className, this.json.getJSONObject(attribute));
            this.attributes.put(attribute, r);
        }

        return r;
    }

    /**
     * Uses the model's runtime class as the element type. It adds to the memoized list in place,
     * then putList rewrites the JSON array so the memo and the JSON stay in step.
     */
    public void addModel(String key, JsonModel jsonModel) {
        List list = getList(jsonModel.getClass(), key);

        if (list == null) {
            list = new ArrayList<JsonModel>();
        }

        list.add(jsonModel);
        this.putList(key, list);
    }

    /**
     * Returns null for a missing, empty or unparsable value; parse errors are swallowed.
     */
    public Date getDate(String key) {
        String s = this.json.getString(key);
        Date date = null;

        if (!TextUtils.isEmpty(s)) {
            Time time = new Time();

            try {
                if (time.parse3339(s)) {
                    date = new Date(time.toMillis(true));
                }
            } catch (TimeFormatException e) {
                // Do nothing.
            }
        }

        return date;
    }

    public void putInt(String key, int value) {
        this.json.put(key, value);
    }

    public String getString(String key) {
        return this.json.getString(key);
    }

    /**
     * These aliases delegate to getString, getModelList, getJson and setJson.
     */
    public String getStringValue(String key) { return getString(key); }

    public List<JsonModel> getList(String attribute) { return getModelList(attribute); }

    public JSONObject getData() { return getJson(); }

    public void setData(JSONObject json) { setJson(json); }

    public JsonModel getModelValue(String attribute) {
        return this.getModel(JsonModel.class, attribute);
    }

    public List<JsonModel> getModelList(String attribute) {
        return this.getList(JsonModel.class, attribute);
    }

    public int getInt(String key) {
        return this.json.getIntValue(key);
    }

    public boolean getBoolean(String key) {
        return this.json.getBooleanValue(key);
    }

    public float getFloat(String key) {
        return this.json.getFloatValue(key);
    }

    @Override
    public String toJSONString() {
        return json.toJSONString();
    }

    @Override
    public String toString() {
        return json.toJSONString();
    }

    public int getId() {
        return this.json.getIntValue("id");
    }

    /**
     * Falls back to the current time when "createdAt" is missing or unparsable.
     */
    public Date getCreatedAt() {
        Date date = getDate("createdAt");
        return date == null ? new Date() : date;
    }

    public Date getUpdatedAt() {
        return this.getDate("updatedAt");
    }

    public JSONObject getJson() {
        return json;
    }
}
