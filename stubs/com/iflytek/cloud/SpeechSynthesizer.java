// Stand-in for the iFlytek MSC speech SDK's SpeechSynthesizer (text to speech; the service is not
// rebuilt). startSpeaking reports buffering, start, progress and completion to the listener, in
// that order, on the main looper; no sound is made, and a silent file is saved to tts_audio_path.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class SpeechSynthesizer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> params = new HashMap<String, String>();

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            synthesizer.handler.post(new Runnable() {
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    public int startSpeaking(final String text, final SynthesizerListener listener) {
        final int length = text.length();
        final String audioPath = params.get(SpeechConstant.TTS_AUDIO_PATH);
        handler.post(new Runnable() {
            public void run() {
                listener.onBufferProgress(100, 0, length, null);
            }
        });
        handler.post(new Runnable() {
            public void run() {
                listener.onSpeakBegin();
            }
        });
        handler.post(new Runnable() {
            public void run() {
                listener.onSpeakProgress(100, 0, length);
            }
        });
        handler.post(new Runnable() {
            public void run() {
                SilentWav.write(audioPath);
                listener.onCompleted(null);
            }
        });
        return ErrorCode.SUCCESS;
    }

    public void stopSpeaking() {
        handler.removeCallbacksAndMessages(null);
    }

    public boolean destroy() {
        handler.removeCallbacksAndMessages(null);
        return true;
    }
}
