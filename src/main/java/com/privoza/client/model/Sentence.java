/*
 * Sentence model with text, audio, structures and a list of image entries. Each image entry is
 * read as a Sentence with an "image" field. Image URLs are passed through ThumbnailUrl.sizedUrl
 * with a size of 320 before they are returned.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Sentence extends JsonModel{
    public Sentence() {
        super(new JSONObject());
    }

    public Sentence(JSONObject json) {
        super(json);
    }

    public String getSentence() {
        // Trims surrounding whitespace from the stored text.
        return getString("sentence").trim();
    }

    /**
     * Throws when i is outside the images list.
     */
    public String getImageUrl(int i) {
        List<Sentence> images = getList(Sentence.class, "images");
        return ThumbnailUrl.sizedUrl(images.get(i).getString("image"), 320);
    }

    /**
     * Throws when "structures" is empty, because it calls get(0) without a check.
     */
    public JsonModel getFirstStructure() {
        return getModelList("structures").get(0);
    }

    public String getFirstImageUrl() {
        // Any exception from getImageUrl, such as an empty list, turns into null here.
        try {
            return getImageUrl(0);
        } catch (Exception e) {
            return null;
        }
    }

    public String getAudio() {
        return getString("audio");
    }

    public List<Sentence> getImages() {
        return getList(Sentence.class, "images");
    }

    public List<String> getImageUrls() {
        List<String> results = new ArrayList<>();
        List<Sentence> images = getImages();
        if (images == null || images.size() == 0) {
            String url = getFirstImageUrl();
            if (url != null) {
                results.add(url);
            }
        } else {
            // Entries with no "image" value are skipped, so the result can be shorter than the
            // images list.
            for (Sentence image : images) {
                String raw = image.getString("image");
                if (raw != null) {
                    results.add(ThumbnailUrl.sizedUrl(raw, 320));
                }
            }
        }
        return results;
    }
}
