// Stand-in for the iFlytek MSC speech SDK's SpeechEvaluator (read-aloud scoring; the service is not
// rebuilt). startEvaluating reports begin of speech, volume, end of speech and the final result to
// the listener, in that order, on the main looper, and saves a silent recording to ise_audio_path.
// The result is the SDK's XML built from the text it was given, every sentence and word scored as
// read correctly (5 of 5, the English scale).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpeechEvaluator {
    private static final String SCORE = "5.000000";
    private static final int WORD_FRAMES = 50; // positions are in 10 ms frames

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> params = new HashMap<String, String>();

    public static SpeechEvaluator createEvaluator(Context context, final InitListener listener) {
        SpeechEvaluator evaluator = new SpeechEvaluator();
        if (listener != null) {
            // Always reports success, whereas the SDK passes an error code when initialisation
            // fails.
            evaluator.handler.post(new Runnable() {
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return evaluator;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public void startEvaluating(String text, String grammar, final EvaluatorListener listener) {
        final String category = params.containsKey("category") ? params.get("category") : "read_sentence";
        final String audioPath = params.get(SpeechConstant.ISE_AUDIO_PATH);
        if (text.startsWith("[word]")) {
            text = text.substring("[word]".length());
        }
        final String result = buildResult(category, text.trim());
        handler.post(new Runnable() {
            public void run() {
                listener.onBeginOfSpeech();
            }
        });
        handler.post(new Runnable() {
            public void run() {
                // Reports one fixed volume of 15, whereas the SDK reports the level repeatedly
                // while it records.
                listener.onVolumeChanged(15, new byte[0]);
            }
        });
        handler.post(new Runnable() {
            public void run() {
                SilentWav.write(audioPath);
                listener.onEndOfSpeech();
            }
        });
        handler.post(new Runnable() {
            public void run() {
                listener.onResult(new EvaluatorResult(result), true);
            }
        });
    }

    public void stopEvaluating() {
        // Ends the recording; the result still comes, as with the SDK.
    }

    private static String buildResult(String category, String text) {
        List<String> sentences = new ArrayList<String>();
        for (String s : text.split("(?<=[.!?])\\s+|\\n+")) {
            if (s.trim().length() > 0) {
                sentences.add(s.trim());
            }
        }
        StringBuilder body = new StringBuilder();
        int pos = 0;
        int wordIndex = 0;
        for (int i = 0; i < sentences.size(); i++) {
            List<String> words = words(sentences.get(i));
            int begin = pos;
            StringBuilder wordXml = new StringBuilder();
            for (int j = 0; j < words.size(); j++) {
                wordXml.append("<word beg_pos=\"").append(pos).append("\" content=\"").append(escape(words.get(j)))
                        .append("\" dp_message=\"0\" end_pos=\"").append(pos + WORD_FRAMES)
                        .append("\" global_index=\"").append(wordIndex++).append("\" index=\"").append(j)
                        .append("\" total_score=\"").append(SCORE).append("\"/>");
                pos += WORD_FRAMES;
            }
            body.append("<sentence beg_pos=\"").append(begin).append("\" content=\"").append(escape(sentences.get(i)))
                    .append("\" end_pos=\"").append(pos).append("\" index=\"").append(i)
                    .append("\" total_score=\"").append(SCORE).append("\" word_count=\"").append(words.size())
                    .append("\">").append(wordXml).append("</sentence>");
        }
        // The result is always the English-format XML, whatever language parameter was set, and
        // the SDK's own result would depend on that language and on the recorded audio.
        return "<?xml version=\"1.0\" ?><xml_result><" + category + " lan=\"en\" type=\"study\" version=\"7,0,0,1024\">"
                + "<rec_paper><read_chapter accuracy_score=\"" + SCORE + "\" beg_pos=\"0\" content=\"" + escape(text)
                + "\" end_pos=\"" + pos + "\" except_info=\"0\" fluency_score=\"" + SCORE + "\" integrity_score=\"" + SCORE
                + "\" is_rejected=\"false\" standard_score=\"" + SCORE + "\" total_score=\"" + SCORE
                + "\" word_count=\"" + wordIndex + "\">" + body + "</read_chapter></rec_paper></" + category + "></xml_result>";
    }

    private static List<String> words(String sentence) {
        List<String> words = new ArrayList<String>();
        for (String w : sentence.split("\\s+")) {
            w = w.replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
            if (w.length() > 0) {
                words.add(w);
            }
        }
        return words;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
