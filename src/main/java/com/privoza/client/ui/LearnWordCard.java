/*
 * Shows one taught word as a card: bind sets its name and picture, and showCard reveals it, slides
 * in a hint view and plays the word's audio, after which the card disables itself and notifies its
 * listener. The player field holds at most one MediaPlayer, which playWordAudio replaces on each
 * call and releases when playback ends or fails. The views are found in onFinishInflate, so bind,
 * showCard and hideCard work only on an inflated card.
 */
package com.privoza.client.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.Word;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.ResourceCache;

import java.io.IOException;

public class LearnWordCard extends RelativeLayout {

    private Word word;
    private TextView wordNameView;
    private ImageView wordPic;
    private View monsterHint;
    private View disableView;
    private View audioButton;

    public LearnWordCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private MediaPlayer player;
    /**
     * Prepares the player asynchronously and starts it once ready; a cached copy of the audio is
     * played from its local path, and otherwise the URL is streamed.
     */
    private void playWordAudio() {
        // A player left from an earlier call is stopped and released first, so two never play at
        // once.
        if (player != null) {
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
        }
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ResourceCache cache = ResourceCache.getInstance(getContext());
            String url = word.getAudio();
            if (cache.isCached(url)) {
                player.setDataSource(cache.resolveLocalPath(url));
            } else {
                player.setDataSource(url);
            }
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // After playback the player is released, then after 1 s the hint slides out,
                    // and after 1 s more the card is disabled and the listener notified.
                    mp.release();
                    player = null;
                    monsterHint.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideMonsterHint();
                            monsterHint.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setEnabled(false);
                                    if (listener != null) {
                                        listener.onFinished();
                                    }
                                }
                            }, 1000);
                        }
                    }, 1000);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false lets MediaPlayer go on to the completion listener, so the
                    // card still finishes after a playback error.
                    player.release();
                    player = null;
                    return false;
                }
            });
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException ignored) {
            // A setup failure finishes the card at once, without the delays, so the activity's
            // sequence still moves on.
            if (player != null) {
                player.release();
                player = null;
            }
            hideMonsterHint();
            setEnabled(false);
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    private void showMonsterHint() {
        monsterHint.setVisibility(VISIBLE);
        monsterHint.setTranslationY(monsterHint.getMeasuredHeight());
        // The hint starts below and to the left of its place by its own size and slides in over
        // 200 ms.
        monsterHint.setTranslationX(-monsterHint.getMeasuredWidth());
        monsterHint.animate().translationX(0).translationY(0).setDuration(200);
    }

    private void hideMonsterHint() {
        monsterHint.animate().translationX(-monsterHint.getMeasuredWidth()).translationY(monsterHint.getMeasuredHeight()).setDuration(200);
        // Visibility is cleared only after the 200 ms slide-out has ended.
        monsterHint.postDelayed(new Runnable() {
            @Override
            public void run() {
                monsterHint.setVisibility(INVISIBLE);
            }
        }, 200);
    }

    /**
     * Showing is staged: the name and audio button appear at once, the hint after 200 ms, and the
     * audio starts 500 ms after that.
     */
    public void showCard() {
        wordNameView.setVisibility(VISIBLE);
        audioButton.setVisibility(VISIBLE);
        setEnabled(true);
        wordNameView.postDelayed(new Runnable() {
            @Override
            public void run() {
                showMonsterHint();
                audioButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playWordAudio();
                    }
                }, 500);
            }
        }, 200);
    }

    /**
     * The listener is replaced on each bind and notified once the card's audio sequence ends.
     */
    public void bind(Word word, OnCardFinishListener listener) {
        this.word = word;
        this.listener = listener;
        wordNameView.setText(word.getName());
        ListUtils.loadImage(wordPic, word.getImage());
    }

    /**
     * Returns the card to hidden and disabled, ready for a new word to be bound.
     */
    public void hideCard() {
        wordNameView.setVisibility(INVISIBLE);
        audioButton.setVisibility(INVISIBLE);
        monsterHint.setVisibility(INVISIBLE);
        setEnabled(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        wordNameView = (TextView) findViewById(R.id.word_name);
        wordPic = (ImageView) findViewById(R.id.word_pic);
        disableView = findViewById(R.id.disable_view);
        audioButton = findViewById(R.id.word_audio);
        monsterHint = findViewById(R.id.monster_hint);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        disableView.setVisibility(enabled ? INVISIBLE : VISIBLE);
    }

    private OnCardFinishListener listener;

    public interface OnCardFinishListener {
        void onFinished();
    }
}
