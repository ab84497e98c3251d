/*
 * Describes a file attachment. Built from a local File, it records the absolute path and byte
 * length. The url and target are set on it afterwards.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

public class FileAttachment extends JsonModel {
    public FileAttachment(JSONObject json) {
        super(json);
    }

    public FileAttachment(File file) {
        putString("local", file.getAbsolutePath());
        // File.length() returns 0 for a file that does not exist, so size is then 0.
        putLong("size", file.length());
    }

    public void setUrl(String url) {
        json.put("url", url);
    }

    public String getLocalPath() {
        return json.getString("local");
    }

    public void setTarget(String target) {
        json.put("target", target);
    }

    public String getUrl() {
        return json.getString("url");
    }

    public String getTarget() {
        return json.getString("target");
    }
}
