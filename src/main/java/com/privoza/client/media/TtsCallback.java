/*
 * Receives the start, progress, completion and error code of a speech run.
 */
package com.privoza.client.media;

public interface TtsCallback {
    void onBegin();

    void onProgress(int percent);

    void onCompleted();

    void onError(int errorCode);
}
