/*
 * A file attachment for an image. Every File-based constructor tags it "image/jpeg", and the
 * others can also add width, height and the original creation time.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;

public class ImageAttachment extends FileAttachment {
    public ImageAttachment(JSONObject json) {
        super(json);
    }

    public ImageAttachment(File file) {
        super(file);
        putString("contentType", "image/jpeg");
    }

    /**
     * Chains through this(file), so the path, size and content type are set before the dimensions.
     */
    public ImageAttachment(File file, int width, int height) {
        this(file);
        setWidth(width);
        setHeight(height);
    }

    /**
     * Same as the three-argument constructor, plus the original creation time stored through
     * putDate.
     */
    public ImageAttachment(File file, int width, int height, Date timestamp) {
        this(file);
        setWidth(width);
        setHeight(height);
        setOriginalCreationTime(timestamp);
    }

    private void setOriginalCreationTime(Date timestamp) {
        putDate("originalCreationTime", timestamp);
    }

    public void setWidth(int width) {
        json.put("width", width);
    }

    public void setHeight(int height) {
        json.put("height", height);
    }
}
