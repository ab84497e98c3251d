/*
 * One word's text, transcription, stress, timing, score and phonemes, with a way to turn
 * space-separated phoneme symbols into an IPA string.
 */
package com.privoza.client.model.phonetics;

import java.util.ArrayList;

public class Word {
    public String text;      //单词的英文原文
    public String transcription;    //音标

    public int stress;
    public int startTime;
    public int endTime;

    public int score;

    public ArrayList<Phoneme> phonemes;

    public String getIpa(){
        String ipa ="";
        // The symbols are read from text, not transcription, and unknown symbols pass through
        // unchanged, so "dh ax" gives "ðə".
        String[] syllables = text.split(" ");
        for(int i = 0; i < syllables.length; i++){
            ipa += Phoneme.lookupIpa(syllables[i]);
        }

        return ipa;
    }
}
