/*
 * One sentence's English text, its Chinese translation, timing, error count, score, accuracy and
 * words.
 */
package com.privoza.client.model.phonetics;

import java.util.ArrayList;

public class Sentence {
    public String text;   //整个句子的英文原文
    public String translation;  //句子的汉语翻译
    public int errorCount;
    public int startTime;
    public int endTime;
    public float score;
    public float accuracy;

    public int level;
    public int wordCount;

    public ArrayList<Word> words;
}
