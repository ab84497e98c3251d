/*
 * The evaluation of a recording: text, feedback, score, pass flag, audio path and URL, duration,
 * level, word count and timed segments.
 */
package com.privoza.client.model2;

import java.util.ArrayList;

import com.privoza.client.model.phonetics.Segment;

public class EvalResult {
    public String text;
    public String feedbackText;
    public float score;

    public String audioPath;
    public String url;
    public int duration;
    public int level;
    public int wordCount;

    public boolean passed;

    public ArrayList<Segment> segments;
}
