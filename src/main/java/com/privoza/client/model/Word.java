/*
 * Word with a name, phonics, audio and an optional image list. Every image URL passes through
 * ThumbnailUrl.sizedUrl with size 320.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Word extends JsonModel {
    public Word() {
        super(new JSONObject());
    }

    public Word(JSONObject object) {
        super(object);
    }

    public String getName() {
        return getString("name").trim();
    }

    public String getImageAt(int index) {
        List<Word> images = getList(Word.class, "images");
        // Returns null when the word has no images; otherwise the index must lie within the list.
        return images == null || images.isEmpty() ? null : images.get(index).getImage();
    }

    public String getPhonics() {
        String phonics = getString("phonics");
        return phonics == null ? null : phonics.trim();
    }

    public String getImage() {
        return ThumbnailUrl.sizedUrl(getString("image"), 320);
    }

    public String getAudio() {
        return getString("audio");
    }

    public List<Word> getImages() {
        return getList(Word.class, "images");
    }

    /**
     * Always returns at least one URL: without an image list it falls back to the word's own
     * image.
     */
    public List<String> getImageUrls() {
        List<String> urls = new ArrayList<>();
        List<Word> images = getImages();

        if (images == null || images.size() == 0) {
            urls.add(getImage());
            return urls;
        }

        for (Word image : images) {
            urls.add(image.getImage());
        }

        return urls;
    }
}
