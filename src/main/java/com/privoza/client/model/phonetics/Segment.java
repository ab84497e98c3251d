/*
 * The timing, score and level of one stretch of a spoken text, holding its sentences.
 */
package com.privoza.client.model.phonetics;

import java.util.ArrayList;

public class Segment {
    public String text; //整个句子的英文原文
    public int startTime;
    public int endTime;
    public int score;
    public int level;

    public int index;

    public ArrayList<Sentence> sentences;
}
