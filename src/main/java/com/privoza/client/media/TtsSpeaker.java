/*
 * Wraps a cloud speech synthesizer set to one fixed voice and passes its events to the TtsCallback
 * given to speak. create builds the synthesizer with an init listener that records the init
 * result, then applies the voice, speed, pitch, volume and audio parameters. speak starts
 * synthesis only if that recorded result is success, and can also save the audio as a WAV file.
 * Buffering progress, start, completion and errors are relayed to the callback. stop and destroy
 * pass straight through to the synthesizer.
 */
package com.privoza.client.media;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

public class TtsSpeaker {
    /**
     * Set by onInit; speak checks it against ErrorCode.SUCCESS before starting.
     */
    private int initCode = 0;
    private String engineType = SpeechConstant.TYPE_CLOUD;
    private String voiceName = "henry";
    private SpeechSynthesizer synthesizer;
    private TtsCallback callback;
    /**
     * Last buffering and playback percentages; they are only recorded here.
     */
    private int bufferPercent = 0;
    private int speakPercent = 0;

    private TtsSpeaker(Context context) {
        synthesizer = SpeechSynthesizer.createSynthesizer(context, initListener);
        configure();
    }

    public static TtsSpeaker create(Context context) {
        return new TtsSpeaker(context);
    }

    private void showMessage(String source) {
    }

    private InitListener initListener = new InitListener() {

        @Override
        public void onInit(int code) {
            initCode = code;
            if (code != ErrorCode.SUCCESS) {
                showMessage("初始化失败,错误码：" + code);
            }
        }
    };

    /**
     * Each event reads the callback field at the moment it fires, so it reaches whichever callback
     * the latest speak call set.
     */
    private SynthesizerListener synthListener = new SynthesizerListener() {

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {
            bufferPercent = percent;
            if (callback != null) {
                // The progress given to the callback tracks synthesis buffering, not playback;
                // playback progress only updates speakPercent.
                callback.onProgress(percent);
            }
        }

        @Override
        public void onCompleted(SpeechError error) {
            // Success calls onCompleted and an error calls onError with the library's code;
            // exactly one of the two runs.
            if (error == null) {
                if (callback != null) {
                    callback.onCompleted();
                }
            } else if (error != null) {
                showMessage(error.getPlainDescription(true));
                if (callback != null) {
                    callback.onError(error.getErrorCode());
                }
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }

        @Override
        public void onSpeakBegin() {
            if (callback != null) {
                callback.onBegin();
            }
        }

        @Override
        public void onSpeakPaused() {
            showMessage("暂停播放");
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            speakPercent = percent;
        }

        @Override
        public void onSpeakResumed() {
            showMessage("继续播放");
        }
    };

    /**
     * Clears all earlier parameters before setting new ones; the constructor calls it, so the
     * synthesizer must already exist.
     */
    private void configure() {
        // 清空参数
        synthesizer.setParameter(SpeechConstant.PARAMS, null);
        // 根据合成引擎设置相应参数
        if (engineType.equals(SpeechConstant.TYPE_CLOUD)) {
            synthesizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
            // 设置发音人
            synthesizer.setParameter(SpeechConstant.VOICE_NAME, voiceName);
            // 设置合成语速
            synthesizer.setParameter(SpeechConstant.SPEED, "20");
            // 设置合成音调
            synthesizer.setParameter(SpeechConstant.PITCH, "50");
            // 设置合成音量
            synthesizer.setParameter(SpeechConstant.VOLUME, "50");
        } else {
            synthesizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_LOCAL);
            // 设置本地合成发音人为空
            synthesizer.setParameter(SpeechConstant.VOICE_NAME, "");
        }

        // 设置音频流类型
        synthesizer.setParameter(SpeechConstant.STREAM_TYPE, "3");

        // 设置播放合成音频打断音乐播放
        synthesizer.setParameter("request_audio_focus", "true");

    }

    public void stop() {
        synthesizer.stopSpeaking();
    }

    public boolean speak(String content, String audioFilePath, TtsCallback callback) {
        boolean ret = false;
        // Null content fails at once, before any parameter or callback changes.
        if (content == null) throw new NullPointerException();
        if (initCode == ErrorCode.SUCCESS) {
            // Nothing in this class clears these two parameters, so they stay set for later calls
            // that pass a null path.
            if (audioFilePath != null) {
                // 设置音频保存格式和路径
                synthesizer.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
                synthesizer.setParameter(SpeechConstant.TTS_AUDIO_PATH, audioFilePath);
            }
            // The callback is replaced on each call, even when startSpeaking then fails.
            this.callback = callback;
            int synthesizeRet = synthesizer.startSpeaking(content, synthListener);
            // The method returns false both when initialisation had not succeeded and when
            // startSpeaking reports an error code.
            if (synthesizeRet != ErrorCode.SUCCESS) {
                ret = false;
            } else {
                ret = true;
            }
        }
        return ret;
    }

    public void destroy() {
        synthesizer.destroy();
    }
}
