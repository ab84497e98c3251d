/*
 * Runs a listening test over a paragraph's audio: it loads the paragraph and its timed answer
 * list, plays the audio up to a cut point, then asks the user to drag three answer sentences into
 * the order they were heard. The flow runs through startAt: it picks the next cut, fills the
 * adapter, and sets stopPosition. onProgress pauses the player there and raises the option popup.
 * checkOrder then either replays the failure sound or moves on to the next cut after 500 ms.
 * Playback starts from whichever comes second: the data response, through startTest, or the
 * service binding.
 */
package com.privoza.client.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.Post;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The audio service is bound in onCreate and reaches the activity only through serviceConnection,
 * so audioPlayer stays null until binding completes and every use checks for that.
 */
public class ParagraphListenActivity2 extends ParagraphTestActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private View optionPopupView;
    private OptionAdapter optionAdapter;
    private boolean answeredCorrectly;
    private ImageView monsterView;
    private AudioPlayer audioPlayer;
    /**
     * stopPosition is the millisecond mark where onProgress pauses playback. previousPosition is
     * the mark of the cut before it, and a tap on the monster seeks there to replay the current
     * stretch.
     */
    private int stopPosition;
    private int previousPosition;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_paragraph_listen2;
    }

    @Override
    protected void loadData() {
        // The response fills paragraph2 and answers, and each answer carries "content" and
        // "timestamp" strings. On an API error nothing is stored and the test never starts.
        testUrl = getIntent().getStringExtra("test_url");
        showLoading();
        new RequestBuilder(testUrl).putParam("paragraphPtype", getPracticeType())
                .get(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(RequestBuilder request, ApiException ex, JsonModel response) {
                        hideLoading();
                        if (ex != null) {
                            ErrorHandler.handleApiException(activity, ex);
                        } else {
                            paragraph2 = response.getModel(Paragraph.class, "paragraph");
                            answers = response.getModelList("answers");
                            checkAllLoaded();
                        }
                    }
                });
    }

    @Override
    protected void checkAllLoaded() {
        startTest();
    }

    @Override
    protected void startTest() {
        super.startTest();
        monsterView = (ImageView) findViewById(R.id.monster_speaking);
        // Tapping the monster lowers the popup and, if playback is paused at a cut, seeks back to
        // previousPosition so the last stretch is heard again.
        monsterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateCoinCount();
                if (audioPlayer.isPaused()) {
                    audioPlayer.seekTo(previousPosition);
                    audioPlayer.resumePlayback();
                }
                startMonsterAnimation();
            }
        });
        optionPopupView = findViewById(R.id.option_popup_view);
        // The popup starts shifted down by its own measured height and slides into place only in
        // openTestScore.
        optionPopupView.setTranslationY(optionPopupView.getMeasuredHeight());

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The wrapped adapter, not optionAdapter itself, is set on the RecyclerView so the drag
        // manager can intercept moves. A drag starts on move rather than on long press.
        final com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager dragDropManager = new com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        optionAdapter = new OptionAdapter();
        recyclerView.setAdapter(dragDropManager.createWrappedAdapter(optionAdapter));
        dragDropManager.setInitiateOnMove(true);
        dragDropManager.setInitiateOnLongPress(false);
        dragDropManager.attachRecyclerView(recyclerView);


        ListUtils.loadImage((ImageView) findViewById(R.id.paragraph_cover), paragraph2.getCoverImageUrl());
        ((TextView) findViewById(R.id.paragraph_title)).setText(paragraph2.getTitle());
        findViewById(R.id.btn_submit).setOnClickListener(this);

        WindowManager wm = getWindowManager();
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        // If the service is already bound, this starts the paragraph audio. If not, audioPlayer is
        // null, nothing happens here, and onServiceConnected starts it instead.
        togglePlayback();

        startAt(0);
        // Asks SoundEffectPlayer for the ids of the three effects played later, ahead of their
        // first play.
        SoundEffectPlayer.getSoundId("super.mp3");
        SoundEffectPlayer.getSoundId("action_feedback_failure.mp3");
        SoundEffectPlayer.getSoundId("stop_to_choose.mp3");
    }

    /**
     * Builds the options from the answer at currentIndex and up to two before it, walking down.
     * startAt always sets currentIndex to at least 3, so there are always exactly three, which
     * checkOrder relies on. Example: currentIndex 4 gives answers 4, 3 and 2, then shuffled.
     */
    private void onFinished() {
        List<Option> options = new ArrayList<Option>();
        for (int i = currentIndex; i >= 0; i--) {
            options.add(new Option(i, answers.get(i).getString("content")));
            if (options.size() >= 3) {
                break;
            }
        }
        Collections.shuffle(options);
        optionAdapter.setOptions(options);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:
                checkOrder();
                break;
        }
    }

    /**
     * Despite the name, this puts the quiz away: the monster returns to its resting place and
     * cannot be tapped, and the popup slides down out of view.
     */
    private void updateCoinCount() {
        monsterView.animate().translationY(0);
        monsterView.setEnabled(false);
        optionPopupView.animate().translationY(optionPopupView.getMeasuredHeight());
    }

    /**
     * Shows the quiz: the monster is lifted 150 dp and made tappable again for replays, and the
     * popup slides up.
     */
    private void openTestScore() {
        monsterView.animate().translationY(-ListUtils.dpToPx(150.0F));
        monsterView.setEnabled(true);
        optionPopupView.animate().translationY(0);
        SoundEffectPlayer.play("stop_to_choose.mp3");
    }

    /**
     * Answer timestamps are seconds as decimal strings, so "12.5" becomes 12500 ms. When
     * currentIndex is the last answer there is no next cut, and Integer.MAX_VALUE lets the audio
     * play to its end, where onStopped opens the quiz.
     */
    private int nextTimestampMillis() {
        final String next = currentIndex + 1 < answers.size() ? answers.get(currentIndex + 1).getString("timestamp") : null;
        if (next != null) {
            return (int) (1000f * Float.valueOf(next));
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Item ids are answer indices, because getItemId returns Option.index. So ascending ids mean
     * the three sentences are in the order they occur in the paragraph. Example: ids 2, 3, 4 pass,
     * while 3, 2, 4 fail.
     */
    private void checkOrder() {
        final long id1 = optionAdapter.getItemId(0);
        final long id2 = optionAdapter.getItemId(1);
        final long id3 = optionAdapter.getItemId(2);

        // the order is right when the option ids ascend
        if (id1 < id2 && id2 < id3) {
            SoundEffectPlayer.play("super.mp3");
            answeredCorrectly = true;

            // Rebinds every row so bindOption paints them green now that answeredCorrectly is set.
            optionAdapter.notifyDataSetChanged();
            optionPopupView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The next round looks for its cut beyond the answer just tested, so startAt
                    // skips ahead another three to five answers from here.
                    startAt(currentIndex + 1);
                }
            }, 500);
        } else {
            SoundEffectPlayer.play("action_feedback_failure.mp3");
        }
    }

    /**
     * Pauses if playing. Otherwise it restarts the paragraph audio as a one-item SINGLE playlist,
     * built the same way as in onServiceConnected.
     */
    private void togglePlayback() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pausePlayback();
            stopMonsterAnimation();
        } else if (audioPlayer != null) {
            final ArrayList<Post> audios = new ArrayList<Post>();
            Post current = new Post();
            current.putString("audioUrl", paragraph2.getAudio());
            current.putString("name", "test");
            audios.add(current);
            audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, audios, "", 0);
            startMonsterAnimation();
        }
    }

    @Override
    protected String getPracticeType() {
        return "pp_imitate";
    }

    @Override
    protected int getDefaultGrade(boolean correct) {
        // The default grade is 2 whether or not the answer was correct.
        return 2;
    }

    private void startMonsterAnimation() {
        monsterView.setImageResource(R.drawable.listen_monster_speaking);
        ((AnimationDrawable) monsterView.getDrawable()).start();
    }

    private void stopMonsterAnimation() {
        if (monsterView != null) {
            monsterView.setImageResource(R.drawable.listen_monster_speak_1);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the inherited mediaPlayer is stopped and released here. The bound audioPlayer keeps
        // its state until onDestroy.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            stopMonsterAnimation();
        }
    }

    @Override
    protected void startAt(int index) {
        // Reaching or passing the end of the answers ends the test by submitting the grade.
        if (index >= ListUtils.sizeOf(answers)) {
            submitGrade();
        } else {
            // Jumps three to five answers ahead, since nextInt(3) yields 0 to 2. Example:
            // startAt(0) with a roll of 1 sets currentIndex to 4.
            currentIndex = index + 3 + new Random().nextInt(3);

            // When the jump overshoots the answer list, no round is set up and the grade is submitted.
            if (currentIndex < ListUtils.sizeOf(answers)) {
                answeredCorrectly = false;
                onFinished();

                // play on up to the timestamp of the next answer
                final int timestampMs = nextTimestampMillis();
                // The cut moves only forward. If the next timestamp is not past the current
                // stopPosition, the old cut and replay point stay in place.
                if (timestampMs > stopPosition) {
                    previousPosition = stopPosition;
                    stopPosition = timestampMs;
                    // Playback is resumed here only when it sits paused at the previous cut. On
                    // the first round it is already playing from the start.
                    if (audioPlayer != null && audioPlayer.isPaused()) {
                        audioPlayer.resumePlayback();
                        startMonsterAnimation();
                    }
                }
                // Hides the popup and disables the monster while the audio plays on to the new
                // cut.
                updateCoinCount();
            } else {
                submitGrade();
            }
        }
    }

    /**
     * Registers the listener before starting playback, so progress and stop events reach the
     * activity from the first play. If the data response has not arrived yet, paragraph2 is null,
     * and startTest's togglePlayback starts the audio later.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioPlayer = ((AudioPlayer.LocalBinder) service).getService();
            audioPlayer.addListener(playerListener);
            if (paragraph2 != null) {
                final ArrayList<Post> audios = new ArrayList<Post>();
                Post current = new Post();
                current.putString("audioUrl", paragraph2.getAudio());
                current.putString("name", "test");
                audios.add(current);
                audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, audios, "", 0);
                startMonsterAnimation();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioPlayer = null;
        }
    };

    private AudioPlayer.PlayerListener playerListener = new AudioPlayer.PlayerListener() {
        @Override
        public void onStarted(AudioPlayer audioPlayer) {

        }

        @Override
        public void onStopped(AudioPlayer audioPlayer) {
            // Reaching the end of the audio opens the quiz as well, which is how the last round is
            // shown when no next timestamp exists.
            stopMonsterAnimation();
            openTestScore();
        }

        @Override
        public void onPaused(AudioPlayer audioPlayer) {

        }

        @Override
        public void onResumed(AudioPlayer audioPlayer) {

        }

        @Override
        public void onReset(AudioPlayer audioPlayer) {

        }

        @Override
        public void onSeekComplete(AudioPlayer audioPlayer, float percentage) {

        }

        @Override
        public void onProgress(float percentage) {
            // Delegates to the activity's own onProgress, the check that enforces each cut.
            ParagraphListenActivity2.this.onProgress(percentage);
        }

        @Override
        public void onSourceChanged(AudioPlayer audioPlayer, String category, String source) {

        }

        @Override
        public void onSongChanged(AudioPlayer audioPlayer, Post post, boolean shouldFavorite) {

        }
    };

    /**
     * Polls the player's position on each progress event. Once it reaches stopPosition, playback
     * pauses and the quiz opens. The returned position is not used by the listener.
     */
    private int onProgress(float percentage) {
        int position = 0;
        if (audioPlayer != null) {
            position = audioPlayer.getCurrentPosition();
            if (position >= stopPosition) {
                audioPlayer.pausePlayback();
                stopMonsterAnimation();
                openTestScore();
            }
        }
        return position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, AudioPlayer.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed and the service unbound only when a connection was made.
        if (audioPlayer != null) {
            audioPlayer.removeListener(playerListener);
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * index is the answer's position in the answer list. It serves as the stable item id and as
     * the key checkOrder compares.
     */
    static class Option {
        public final long index;
        public final String text;

        public Option(long index, String text) {
            this.index = index;
            this.text = text;
        }
    }

    private class OptionAdapter extends RecyclerView.Adapter
            implements com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter {

        List<Option> options;

        public OptionAdapter() {
            // Stable ids let the drag manager follow an option while rows move. They come from
            // Option.index, and each option in a round has a different one.
            setHasStableIds(true);
            options = new ArrayList<Option>();
        }

        public OptionViewHolder createOptionViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.paragraph_listen_item, parent, false);
            return new OptionViewHolder(v);
        }

        public void bindOption(OptionViewHolder holder, int position) {
            final Option option = options.get(position);
            holder.textView.setText(option.text);
            if (answeredCorrectly) {
                // A correct answer paints every row green until setOptions or the next round
                // rebinds with answeredCorrectly false.
                holder.textView.setBackgroundDrawable(new ColorDrawable(0xff9ad34a));
            } else {
                holder.textView.setBackgroundDrawable(holder.defaultBackground);
            }
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createOptionViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindOption((OptionViewHolder) holder, position);
        }

        public void setOptions(List<Option> options) {
            // The list is stored as given, not copied, and onMoveItem reorders this same list.
            this.options = options;
            notifyDataSetChanged();
        }

        @Override
        public boolean onCheckCanDrop(int fromPosition, int toPosition) {
            return true;
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            // Remove then insert at the target index, so the list order always matches the rows on
            // screen. Example: moving 0 to 2 in [a, b, c] gives [b, c, a].
            final Option move = options.remove(fromPosition);
            options.add(toPosition, move);
            notifyItemMoved(fromPosition, toPosition);
        }

        public boolean onCheckCanStartDrag(OptionViewHolder holder, int position, int x, int y) {
            return true;
        }

        @Override
        public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
            return onCheckCanStartDrag((OptionViewHolder) holder, position, x, y);
        }

        public com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange onGetItemDraggableRange(OptionViewHolder holder, int position) {
            return null;
        }

        @Override
        public com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
            return onGetItemDraggableRange((OptionViewHolder) holder, position);
        }

        @Override
        public long getItemId(int position) {
            return options.get(position).index;
        }
    }

    static class OptionViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder {
        TextView textView;
        final Drawable defaultBackground;

        public OptionViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(android.R.id.text1);
            // The background is captured before any green is applied, so a recycled holder can be
            // restored to it when a new round starts.
            defaultBackground = textView.getBackground();
        }
    }
}
