/*
 * Sticker award record. The JSON constructor reads the nested sticker, student, creator and
 * courseware objects once and caches them in fields. The name and image getters return null when
 * the nested object is missing. The no-arg constructor leaves all four fields null. Equality and
 * hashing both use getStickerId, which throws when no id can be found.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

public class StickerRecord extends JsonModel{
    private JsonModel creator;
    private JsonModel courseware;
    private JsonModel sticker;
    private JsonModel student;

    public StickerRecord() {
        super(new JSONObject());
    }

    public StickerRecord(JSONObject json) {
        super(json);
        // Done once here. Later changes to the JSON do not refresh these fields.
        this.sticker = getModelValue("sticker");
        this.student = getModelValue("student");
        this.creator = getModelValue("creator");
        this.courseware = getModelValue("courseware");
    }

    public String getStickerName() {
        return this.sticker == null ? null : this.sticker.getString("name");
    }

    public String getStickerIconUrl() {
        return this.sticker == null ? null : this.sticker.getString("iconUrl");
    }

    public String getStudentName() {
        return this.student == null ? null : this.student.getString("name");
    }

    public String getStudentAvatar() {
        return this.student == null ? null : this.student.getString("avatar");
    }

    public String getCreatorName() {
        return this.creator == null ? null : this.creator.getString("name");
    }

    public boolean equals(Object obj) {
        return (obj instanceof StickerRecord) && ((StickerRecord) obj).getStickerId() == getStickerId();
    }

    public String getCoursewareName() {
        return this.courseware == null ? null : this.courseware.getString("name");
    }

    /**
     * Throws IllegalStateException rather than returning a default when "counter" is absent.
     */
    public int getCounter() {
        if (this.json.containsKey("counter")) {
            return getInt("counter");
        }
        throw new IllegalStateException();
    }

    /**
     * The top-level "stickerId" wins. Otherwise the nested sticker's id is used, and with neither
     * present the method throws.
     */
    public int getStickerId() {
        if (this.json.containsKey("stickerId")) {
            return getInt("stickerId");
        }
        if (this.sticker != null) {
            return this.sticker.getId();
        }
        throw new IllegalStateException();
    }

    /**
     * Matches equals: both use the sticker id, so equal records hash alike. Hashing a record with
     * no id throws.
     */
    public int hashCode() {
        return getStickerId();
    }
}
