/*
 * Post model backed by JSON. The two content constructors stamp createdAt with the current time.
 * Flags are stored in mixed forms: isLike is an integer 1 or 0, while private is a boolean.
 */
package com.privoza.client.model;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

public class Post extends JsonModel{
    public Post() {
        putDate("createdAt", new Date());
    }

    public Post(JSONObject json) {
        super(json);
    }

    /**
     * "photos" is written only when the list is non-empty, so a post without photos has no such
     * key at all.
     */
    public Post(String content, List<ImageAttachment> photos) {
        putDate("createdAt", new Date());
        if (photos != null && !photos.isEmpty()) {
            putList("photos", photos);
        }
        setContent(content);
    }

    /**
     * The context argument is not used. The value is read straight from "name".
     */
    public String getName(Context context) {
        return getString("name");
    }

    public void setContent(String content) {
        putString("content", content);
    }

    public void setLike(boolean isLike) {
        putInt("isLike", isLike ? 1 : 0);
    }

    public boolean isLike() {
        return getInt("isLike") == 1;
    }

    public boolean isPrivate() {
        return getBoolean("private");
    }

    public void makePrivate() {
        putBoolean("private", true);
    }

    /**
     * True whenever audioUrl is present, even if it is an empty string.
     */
    public boolean hasAudio() {
        return getAudioUrl() != null;
    }

    public float getDuration() {
        return json.getFloatValue("duration");
    }

    public String getAudioUrl() {
        return getString("audioUrl");
    }

    /**
     * Falls back when "type" is missing. A private post gives "private_song" and any other post
     * gives "song". An explicit type is returned as it is, whatever the private flag says.
     */
    public String getType() {
        String type = getString("type");
        if (type == null) {
            if (isPrivate()) {
                return "private_song";
            }
            return "song";
        }
        return type;
    }
}
