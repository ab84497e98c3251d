/*
 * Wraps the SpeechEvaluator SDK to score the English pronunciation of a word or sentence,
 * recording the audio to a file. create builds the evaluator and sets its fixed parameters once.
 * Each startEvaluating call stores the callback, chooses word or sentence mode from the text, and
 * starts the session. SDK events are passed on to that callback, and the final result string is
 * parsed into one score rounded to one decimal place.
 */
package com.privoza.client.media;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.privoza.client.model2.EvalResult;
import com.privoza.client.model2.SentenceResult;
import com.privoza.client.model2.parser.ResultParser;
import com.privoza.client.model.phonetics.Segment;
import com.privoza.client.model.phonetics.Sentence;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PronunciationEvaluator {
    /**
     * Used for the whole life of the object by both startEvaluating and stop.
     */
    private SpeechEvaluator evaluator;

    private PronunciationEvaluator(Context context) {
        evaluator = SpeechEvaluator.createEvaluator(context, null);
        configure();
    }

    public static PronunciationEvaluator create(Context context) {
        return new PronunciationEvaluator(context);
    }

    /**
     * Any whitespace or listed punctuation makes the text count as a sentence. For example,
     * "apple" is a word, while "good morning" and "don't" are sentences.
     */
    private static boolean containsSeparator(String text) {
        Pattern pattern = Pattern.compile("[\\s,;:!'\"\\.\\?]");
        Matcher m = pattern.matcher(text);
        return m.find();
    }

    /**
     * Averages sentence scores across all segments and rounds half-up to one decimal, for example
     * 3.0 and 4.25 gives 3.625 and then 3.6. It falls back to the total score when no sentences are
     * present.
     */
    private float computeScore(String resultString) {
        EvalResult result = new ResultParser().parse(resultString);
        if (result instanceof SentenceResult) {
            SentenceResult sentenceResult = (SentenceResult) result;
            float sum = 0;
            int count = 0;
            for (Segment segment : sentenceResult.segments) {
                for (Sentence sentence : segment.sentences) {
                    sum += sentence.score;
                    ++count;
                }
            }
            // count stays 0 when the segments hold no sentences.
            if (count != 0) {
                // BigDecimal takes the float's exact binary value; for example, a mean of 3.45f is
                // stored just above 3.45 and rounds to 3.5.
                return new BigDecimal(sum / count).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            } else {
                return new BigDecimal(result.score).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            }
        } else {
            // Results that are not sentence results are rounded from their overall score.
            return new BigDecimal(result.score).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        }
    }

    /**
     * Each event is passed on only if a callback is set. The callback is read when the event
     * arrives, so a later startEvaluating sends an unfinished session's events to the new
     * callback.
     */
    private EvaluatorListener evaluatorListener = new EvaluatorListener() {
        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {
            // Nothing to do
        }

        @Override
        public void onBeginOfSpeech() {
            if (callback != null) {
                callback.onBeginOfSpeech();
            }
        }

        @Override
        public void onEndOfSpeech() {
            if (callback != null) {
                callback.onEndOfSpeech();
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            if (callback != null) {
                callback.onError(speechError.getErrorCode());
            }
        }

        @Override
        public void onResult(EvaluatorResult evaluatorResult, boolean b) {
            // Only the last result produces a score; intermediate results are ignored.
            if (b) {
                if (callback != null) {
                    float score = computeScore(evaluatorResult.getResultString());
                    callback.onScore(score);
                }
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            if (callback != null) {
                callback.onVolume(volume);
            }
        }
    };

    /**
     * Replaced on every startEvaluating call; while it is null, every event is dropped.
     */
    private EvaluatorCallback callback;

    /**
     * Sets US English, UTF-8 text, a complete result level and WAV audio once; the category and
     * audio path are set per call.
     */
    private void configure() {
        evaluator.setParameter("language", "en_us");
        evaluator.setParameter("text_encoding", "utf-8");
        evaluator.setParameter("vad_bos", "5000");
        evaluator.setParameter("vad_eos", "1800");
        evaluator.setParameter("speech_timeout", "-1");
        evaluator.setParameter("result_level", "complete");
        evaluator.setParameter("audio_format", "wav");
    }

    public void stop() {
        evaluator.stopEvaluating();
    }

    /**
     * Null text or filename throws before any state changes. A null callback is allowed and just
     * drops all events.
     */
    public void startEvaluating(String text, String filename, EvaluatorCallback callback) {
        if (text == null || filename == null) {
            throw new NullPointerException();
        }

        this.callback = callback;

        boolean isSentence = containsSeparator(text);
        // The category is set on every call, so one instance can switch between words and
        // sentences.
        evaluator.setParameter("category", isSentence ? "read_sentence" : "read_word");
        evaluator.setParameter("ise_audio_path", filename);

        if (!isSentence) {
            // Word mode puts a header line before the text; for example, "apple" becomes
            // "[word]\napple".
            text = "[word]\n" + text;
        }

        evaluator.startEvaluating(text, null, evaluatorListener);
    }
}
