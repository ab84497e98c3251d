/*
 * Runs a picture-book dubbing practice. Each page in answers shows a picture, and the learner
 * holds the record button to read that page's content line aloud into a single WAV file while the
 * evaluator reports volume, start and end of speech, and a score. After scoring, a result panel
 * lets the learner replay the take, redo the page or go on. Going on encodes the WAV into a new
 * AAC file appended to recordings, stores the page score and shows a coin reward. Past the last
 * page, done options offer a full redo, playback of every take alongside its page picture, or
 * submission, which either uploads each recording before submitGrade or deletes the files first.
 */
package com.privoza.client.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.media.AacEncoder;
import com.privoza.client.media.EvaluatorCallback;
import com.privoza.client.media.PronunciationEvaluator;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.AudioFile;
import com.privoza.client.model.FileAttachment;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.ApiService;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PicturebookDubbingActivity extends BaseAudioActivity implements View.OnClickListener, View.OnTouchListener, EvaluatorCallback {

    private PronunciationEvaluator recorder;
    /**
     * Holds one encoded take per page passed with Next, in page order; playback pairs
     * recordings[i] with answers[i].
     */
    private List<AudioFile> recordings = new ArrayList<AudioFile>();
    /**
     * Set in showResult and stored for the current page by saveScore.
     */
    private int score;
    private ImageView volumeImage;
    private View monsterView;
    private View resultView;
    private ImageView monsterImage;
    private ImageView coverImage;
    private View tipsButton;
    /**
     * Set when speech begins; onScore subtracts it to show the take's length.
     */
    private long recordStartTime;
    private View correctMark;
    private View recordView;
    /**
     * animStartX and animStartY are set in showResult and passed to showCoinReward as the coin
     * animation's start values.
     */
    private int animStartX;
    private int animStartY;
    private TextView durationText;
    /**
     * Index of the recording being played by togglePlayAll, advanced on each completion.
     */
    private int playIndex;
    private MediaPlayer player;
    /**
     * Distinguishes a paused full playback, which resumes, from a finished or never-started one,
     * which restarts from the first take.
     */
    private boolean paused;
    /**
     * Counts finished upload callbacks so that submitGrade runs once, after the last of them.
     */
    private int completedCount;
    private View doneOptionView;
    private View recordButton;

    /**
     * Shown once the pages run out: the done options appear, tips are disabled, and the recording
     * controls and correct mark are hidden.
     */
    private void showRecordingState() {
        doneOptionView.setVisibility(View.VISIBLE);
        tipsButton.setEnabled(false);
        monsterImage.setVisibility(View.INVISIBLE);
        recordView.setVisibility(View.INVISIBLE);
        correctMark.setVisibility(View.INVISIBLE);
    }

    private void hideDoneOptions() {
        doneOptionView.setVisibility(View.INVISIBLE);
    }

    /**
     * Places the monster one measured height below its resting spot, then slides it up over 200
     * ms; hideMonster slides it back down but leaves it visible.
     */
    private void showMonster() {
        monsterView.setVisibility(View.VISIBLE);
        monsterView.setTranslationY(monsterView.getMeasuredHeight());
        monsterView.animate().translationY(0).setDuration(200);
    }

    private void hideMonster() {
        monsterView.animate().translationY(monsterView.getMeasuredHeight());
    }

    @Override
    protected String getPracticeType() {
        return "pp_funny_dubbing";
    }

    /**
     * Views are looked up and listeners attached before startAt(0), because startAt touches
     * resultView, recordView, correctMark and coverImage.
     */
    @Override
    protected void startTest() {
        super.startTest();

        coverImage = (ImageView) findViewById(R.id.img_jigsaw_reading);

        recordView = findViewById(R.id.record_view);

        recordButton = recordView.findViewById(R.id.btn_record);
        recordButton.setOnTouchListener(this);
        volumeImage = (ImageView) recordView.findViewById(R.id.record_volume);

        monsterView = findViewById(R.id.speak_monster);
        monsterImage = (ImageView) monsterView.findViewById(R.id.monster_speaking);

        correctMark = findViewById(R.id.ic_right);

        doneOptionView = findViewById(R.id.done_option_view);
        doneOptionView.findViewById(R.id.btn_redo).setOnClickListener(this);
        doneOptionView.findViewById(R.id.btn_play_all).setOnClickListener(this);
        doneOptionView.findViewById(R.id.btn_submit).setOnClickListener(this);

        resultView = findViewById(R.id.imitate_result);

        resultView.findViewById(R.id.btn_redo_one).setOnClickListener(this);
        resultView.findViewById(R.id.btn_next).setOnClickListener(this);
        resultView.findViewById(R.id.btn_dubbing_play).setOnClickListener(this);

        durationText = (TextView) resultView.findViewById(R.id.txt_dubbing_duration);

        tipsButton = findViewById(R.id.btn_dubbing_tips);
        tipsButton.setOnClickListener(this);

        startAt(0);
    }

    /**
     * An index at or past the page count ends the run; with 4 pages, startAt(4) shows the done
     * options instead of a page.
     */
    @Override
    protected void startAt(int index) {
        if (index >= ListUtils.count(answers)) {
            showRecordingState();
        } else {
            resultView.setVisibility(View.GONE);
            recordView.setVisibility(View.VISIBLE);
            correctMark.setVisibility(View.INVISIBLE);
            currentIndex = index;
            currentPage = answers.get(index);
            // timedPage is null on the last page.
            if (index + 1 < ListUtils.count(answers)) {
                timedPage = answers.get(index + 1);
            } else {
                timedPage = null;
            }
            String imagePath = currentPage.getStringValue("image");
            // A page without an image keeps the previous picture on screen.
            if (imagePath != null) {
                ListUtils.loadImage(coverImage, imagePath);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Order matters here. addRecording encodes the shared WAV before the next take
            // overwrites it, and saveScore logs currentIndex before onDelayedTick moves to
            // currentIndex + 1.
            case R.id.btn_next:
                addRecording();
                saveScore();
                resultView.setVisibility(View.GONE);
                showCorrectMarkAt(animStartX, animStartY);
                break;
            // Shows the same page again; the next recording overwrites the shared WAV.
            case R.id.btn_redo_one:
                startAt(currentIndex);
                break;

            case R.id.btn_play_all:
                togglePlayAll();
                break;

            // Empties the in-memory list of takes and restarts from the first page.
            case R.id.btn_redo:
                hideDoneOptions();
                recordings.clear();
                startAt(0);
                break;

            case R.id.btn_submit:
                // The button is disabled at once so a second tap cannot submit again. With a
                // student id the takes are uploaded; without one their files are deleted and the
                // grade is submitted straight away.
                v.setEnabled(false);

                if (studentId != 0) {
                    evaluateRecordings();
                } else {
                    processRecordings();
                    submitGrade();
                }
                break;
            case R.id.btn_dubbing_play:
                playDubbedResult();
                break;

            case R.id.btn_dubbing_tips:
                showTips();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The evaluator is created here, while the views it reports to are bound later in
        // startTest.
        recorder = PronunciationEvaluator.create(this);

        // The three effect sounds are looked up up front so later play calls can use them.
        SoundEffectPlayer.getSoundId("runaway.mp3");
        SoundEffectPlayer.getSoundId("great.mp3");
        SoundEffectPlayer.getSoundId("good.mp3");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_picturebook_dubbing;
    }

    /**
     * Pressing starts evaluation of the page's line into the shared WAV path, and releasing stops
     * it. Returning true consumes every event, so the button keeps receiving the gesture through
     * to the release.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tipsButton.setEnabled(false);
                recorder.startEvaluating(getContentText(), getAudioPath(), this);
                break;
            case MotionEvent.ACTION_UP:
                recorder.stop();
                volumeImage.setVisibility(View.INVISIBLE);
                tipsButton.setEnabled(true);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Moves to the next page; past the last page, startAt shows the done options.
     */
    @Override
    protected void onDelayedTick() {
        startAt(currentIndex + 1);
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void updateCoinCount() {

    }

    protected void startMonsterAnimation() {
        ((AnimationDrawable) monsterImage.getDrawable()).start();
    }

    /**
     * Fixes the coin animation start at (grade, 3) and the page score at 5 for every take.
     */
    protected void showResult() {
        resultView.setVisibility(View.VISIBLE);

        animStartX = grade;
        animStartY = 3;

        score = 5;
    }

    /**
     * The default grade is 3 in better mode and 2 otherwise.
     */
    @Override
    protected int getDefaultGrade(boolean betterMode) {
        return betterMode ? 3 : 2;
    }

    /**
     * The shown duration is wall-clock time from onBeginOfSpeech to this callback, formatted by
     * TimeFormatter.
     */
    @Override
    public void onScore(float score) {
        long duration = System.currentTimeMillis() - recordStartTime;

        durationText.setText(TimeFormatter.formatDuration((int) duration));

        recordView.setVisibility(View.INVISIBLE);

        showResult();
    }

    @Override
    public void onBeginOfSpeech() {
        volumeImage.setVisibility(View.VISIBLE);
        volumeImage.setImageResource(R.drawable.record_volumn_1);
        recordStartTime = System.currentTimeMillis();
    }

    @Override
    public void onEndOfSpeech() {
        volumeImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps volume onto four images: 0 gives level 1, 1 gives level 2, 2 to 5 give level 3, and 6
     * or more give level 4. For example, a volume of 4 shows level 3.
     */
    @Override
    public void onVolume(int volume) {
        if (volume == 0) {
            volumeImage.setImageResource(R.drawable.record_volumn_1);
        } else if (volume < 2) {
            volumeImage.setImageResource(R.drawable.record_volumn_2);
        } else if (volume < 6) {
            volumeImage.setImageResource(R.drawable.record_volumn_3);
        } else {
            volumeImage.setImageResource(R.drawable.record_volumn_4);
        }
    }

    /**
     * Error code 10118 only shows the recording-permission toast; any other code hides the volume
     * meter and plays the runaway sound.
     */
    @Override
    public void onError(int errorCode) {
        if (errorCode == 10118) {
            showToast(activity.getString(R.string.recording_permission_required));
        } else {
            volumeImage.setVisibility(View.INVISIBLE);
            SoundEffectPlayer.play("runaway.mp3");
        }
    }

    /**
     * Names each take after the current time in milliseconds under msc on external storage. API 21
     * and up writes an m4a stream to a .mp4 file, API 16 to 20 writes a .adts file, and older
     * versions add nothing. The stored duration is read from the source WAV rather than the
     * encoded file.
     */
    private void addRecording() {
        String basePath = String.format("%s/msc/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), String.valueOf(System.currentTimeMillis()));

        String path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            path = basePath + ".mp4";
            try {
                AacEncoder.encodeToM4a(getAudioPath(), path);
            } catch (IOException ex) {
                System.err.println(ex.getMessage());
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            path = basePath + ".adts";
            AacEncoder.encodeToAdts(getAudioPath(), path);
        } else {
            System.err.println("does not support API under 16");
            return;
        }

        AudioFile audioFile = new AudioFile(new File(path));
        audioFile.putInt("id", 0);
        audioFile.setDuration(getAudioDuration(getAudioPath()));

        recordings.add(audioFile);
    }

    /**
     * The tips button shows the line to be dubbed on the current page; the screen itself shows
     * only the picture.
     */
    private void showTips() {
        showToast(getContentText());
    }

    private void saveScore() {
        // Score is stored by page index, and the index is appended as "n," to the answer log and
        // to correctWords, which computeGrade counts.
        practiceData.putGradeRecord(currentIndex, score);
        answerLog.append(currentIndex + ",");
        correctWords.append(currentIndex + ",");
    }

    /**
     * Handles three states: while playing it pauses; while paused it resumes; otherwise it
     * restarts from the first take. With 3 takes, the completion handler moves playIndex to 1 and
     * then 2, and on reaching 3 it releases the player and restores the play icon.
     */
    private void togglePlayAll() {
        if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
            ((ImageView) findViewById(R.id.btn_play_all)).setImageResource(R.drawable.btn_imitate_play_all);
        } else if (paused) {
            player.start();
            paused = false;
            ((ImageView) findViewById(R.id.btn_play_all)).setImageResource(R.drawable.btn_imitate_pause_all);
        } else {
            paused = false;
            ((ImageView) findViewById(R.id.btn_play_all)).setImageResource(R.drawable.btn_imitate_pause_all);

            playIndex = 0;

            if (recordings.isEmpty()) {
                return;
            }

            String imagePath = answers.get(playIndex).getStringValue("image");
            ListUtils.loadImage(coverImage, imagePath);

            AudioFile recording = recordings.get(playIndex);

            // MediaPlayer.create returns null when the file cannot be opened, so the play icon is
            // restored and nothing starts.
            player = MediaPlayer.create(activity, Uri.fromFile(new File(recording.getLocalPath())));
            if (player == null) {
                ((ImageView) findViewById(R.id.btn_play_all)).setImageResource(R.drawable.btn_imitate_play_all);
                return;
            }

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playIndex++;

                    if (playIndex < ListUtils.count(recordings)) {
                        String imagePath = answers.get(playIndex).getStringValue("image");
                        if (imagePath != null) {
                            ListUtils.loadImage(coverImage, imagePath);
                        }

                        AudioFile recording = recordings.get(playIndex);

                        try {
                            // The same player is reset and prepared synchronously for each
                            // following take, so no new player object is created during the
                            // sequence.
                            player.reset();
                            player.setDataSource(activity, Uri.fromFile(new File(recording.getLocalPath())));
                            player.prepare();
                            player.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        player.release();
                        player = null;

                        ((ImageView) findViewById(R.id.btn_play_all)).setImageResource(R.drawable.btn_imitate_play_all);
                    }
                }
            });

            player.start();
        }
    }

    private void processRecordings() {
        for (AudioFile recording : recordings) {
            deleteAudioFile(recording);
        }
    }

    /**
     * The total is captured before any upload starts. Each callback deletes its local file whether
     * or not the upload failed, and only the callback that brings completedCount up to total hides
     * loading and submits; for 3 takes, the third callback submits. With no takes, the grade is
     * submitted immediately.
     */
    private void evaluateRecordings() {
        completedCount = 0;
        final int total = recordings.size();
        if (total == 0) {
            submitGrade();
            return;
        }

        showLoading();
        for (AudioFile recording : recordings) {
            ApiService.getInstance().send(recording, new ApiService.ApiCallback() {
                @Override
                public void onResult(FileAttachment file, ApiException err) {
                    deleteAudioFile(file);
                    completedCount += 1;

                    if (completedCount >= total) {
                        hideLoading();
                        submitGrade();
                    }
                }
            });
        }
    }

    private String getContentText() {
        return currentPage.getStringValue("content");
    }

    /**
     * A single fixed WAV path is reused for every take; addRecording copies it into a uniquely
     * named file.
     */
    private String getAudioPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/msc/ise.wav";
    }

    /**
     * The correct mark is made visible before its on-screen rect is read. That rect, shifted 13 dp
     * left and 4 dp up, becomes the coin animation target.
     */
    private void showCorrectMarkAt(int startX, int startY) {
        Rect boundsRect = new Rect();
        Point globalOffset = new Point();

        correctMark.setVisibility(View.VISIBLE);
        correctMark.getGlobalVisibleRect(boundsRect, globalOffset);

        recordView.setVisibility(View.INVISIBLE);

        showCoinReward(boundsRect.left - DisplayUtils.dpToPx(this, 13), boundsRect.top - DisplayUtils.dpToPx(this, 4), startX, startY);
    }

    private void deleteAudioFile(FileAttachment file) {
        String path = file.getLocalPath();
        File localFile = new File(path);
        localFile.delete();
    }

    /**
     * Releases any earlier player, then prepares a new one asynchronously and starts it once it is
     * ready. Completion and error both hide the monster, queue showResult, and release the player,
     * so the result panel returns either way.
     */
    private void playAudioFile(String path) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(path);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    hideMonster();

                    // Queues showResult on the cover view's message queue rather than running it
                    // inside the player callback.
                    coverImage.post(new Runnable() {
                        @Override
                        public void run() {
                            showResult();
                        }
                    });

                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    hideMonster();
                    coverImage.post(new Runnable() {
                        @Override
                        public void run() {
                            showResult();
                        }
                    });
                    mediaPlayer.release();
                    mediaPlayer = null;
                    return true;
                }
            });

            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException ex) {
        }
    }

    /**
     * Hides the result panel, slides the monster in, and 300 ms later starts its animation and
     * plays the latest take from the shared WAV.
     */
    private void playDubbedResult() {
        resultView.setVisibility(View.GONE);
        showMonster();
        monsterView.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMonsterAnimation();
                playAudioFile(Uri.fromFile(new File(getAudioPath())).toString());
            }
        }, 300);
    }

    /**
     * Reads the duration in milliseconds from the file's metadata. Any failure, including a
     * missing value that cannot be parsed, is reported and yields 1.
     */
    private int getAudioDuration(String path) {
        int duration;

        try {
            MediaMetadataRetriever meta = new MediaMetadataRetriever();
            meta.setDataSource(path);
            duration = Integer.parseInt(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception ex) {
            ErrorHandler.reportThrowable(ex);
            duration = 1;
        }
        return duration;
    }
}
