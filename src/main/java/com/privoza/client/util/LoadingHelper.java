package com.privoza.client.util;

import com.privoza.client.media.SoundEffectPlayer;

/**
 * Feedback for a wrong answer in the card games.
 */
public class LoadingHelper {

    /**
     * Plays the failure sound only, with no message or view change.
     */
    public static void showWrongAnswer() {
        SoundEffectPlayer.play("action_feedback_failure.mp3");
    }
}
