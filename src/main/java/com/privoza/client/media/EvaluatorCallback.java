/*
 * Receives speech-evaluation events: speech start and end, input volume, a final score, and an
 * error code.
 */
package com.privoza.client.media;

public interface EvaluatorCallback {
    void onBeginOfSpeech();
    void onEndOfSpeech();
    void onVolume(int volume);
    void onScore(float score);
    void onError(int errorCode);
}
