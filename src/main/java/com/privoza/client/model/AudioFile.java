/*
 * Audio attachment that stores its duration in the JSON as seconds with one decimal place, taking
 * milliseconds when it is set.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AudioFile extends FileAttachment {
    public AudioFile(JSONObject jsonObject) {
        super(jsonObject);
    }

    public AudioFile(File file) {
        super(file);
    }

    public AudioFile(File file, int duration, String contentType) {
        this(file);
        this.setDuration(duration);
        this.putString("contentType", contentType);
    }

    public float getDuration() {
        return this.json.getFloat("duration");
    }

    /**
     * Locale.US keeps the decimal separator a dot on any device. Because "#.0" has no required
     * integer digit, 1500 ms gives "1.5" but 500 ms gives ".5".
     */
    public void setDuration(int durationMillis) {
        DecimalFormat formatter = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
        this.json.put("duration", formatter.format(durationMillis / 1000.0F));
    }
}
