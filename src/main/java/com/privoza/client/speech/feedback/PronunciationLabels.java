/*
 * Maps pronunciation error codes and sound tags to Chinese display labels, held in two static
 * tables filled once when the class loads.
 */
package com.privoza.client.speech.feedback;

import java.util.HashMap;

public class PronunciationLabels {
    /**
     * Keys are the error codes 0, 16, 32, 64 and 128; any other code has no label.
     */
    private static HashMap<Integer, String> errorTypeLabels = new HashMap<Integer, String>();
    private static HashMap<String, String> soundLabels = new HashMap<String, String>();

    static {
        errorTypeLabels.put(0, "正常");
        errorTypeLabels.put(16, "漏读");
        errorTypeLabels.put(32, "增读");
        errorTypeLabels.put(64, "回读");
        errorTypeLabels.put(128, "替换");
        
        soundLabels.put("sil", "静音");
        soundLabels.put("silv", "静音");
        soundLabels.put("fil", "噪音");
    }

    /**
     * Returns null for a code that is not in the table.
     */
    public static String getErrorTypeLabel(int errorType) {
        return errorTypeLabels.get(errorType);
    }

    /**
     * Unknown tags come back unchanged, so "sil" and "silv" both give the silence label, while a
     * tag such as "ah" is returned as is.
     */
    public static String translateSoundLabel(String sound) {
        if (soundLabels.get(sound) != null) {
            return soundLabels.get(sound);
        }
        return sound;
    }
}
