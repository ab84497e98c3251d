/*
 * Runs a listen-and-repeat pronunciation test. For each word it shows one to four pictures, plays
 * the word's audio, records the learner while the record button is held, scores the take and shows
 * zero to three stars. Pressing the button starts the PronunciationEvaluator, which answers
 * through onBeginOfSpeech, onVolume, onScore and onError; onScore plays the take back, and
 * showScoreResult then turns the score into stars and points. Error 10702 hands recording to the
 * inner Recorder, which uses a plain MediaRecorder and a fixed score. Choosing next encodes the
 * take into records, and onBeforeSubmit uploads every kept record; the upload callback that brings
 * the count to records.size() posts the grade request. startTest must run first, since it binds
 * the views and builds the picture frames that startAt fills.
 */
package com.privoza.client.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.privoza.client.R;
import com.privoza.client.media.AacEncoder;
import com.privoza.client.media.EvaluatorCallback;
import com.privoza.client.media.PronunciationEvaluator;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.AudioFile;
import com.privoza.client.model.FileAttachment;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Word;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.ApiService;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FollowUpSoundActivity extends BaseTestActivity implements OnClickListener, EvaluatorCallback {
    
    private TextView wordName;
    private ImageView volumeIcon;
    private View recordButton;
    private View speakMonster;
    private ImageView speakingAnimIcon;
    private View listenMonster;
    private ImageView voiceIcon;
    /**
     * Index into testWords of the word on screen; startAt sets it, and redo, the replay button and
     * onDelayedTick reuse it.
     */
    protected int wordIndex;

    /**
     * Main recorder and scorer; onCreate creates it and each press of the record button starts it.
     */
    private PronunciationEvaluator audioRecorder;
    /**
     * Fallback MediaRecorder wrapper; non-null only from error 10702 until the next button
     * release.
     */
    private Recorder recorder; 
    protected View recordView;
    protected View resultView;
    
    /**
     * Side of one picture tile, half the measured width of picContainer; stays 0 until the delayed
     * layout runnable in startTest runs.
     */
    private int pageWidth;
    /**
     * Last evaluation score; onScore sets it and saveRecord stores it with the take.
     */
    protected float score;

    /**
     * Encoded takes waiting for upload. saveRecord replaces the last entry when it has the same
     * word id, so consecutive takes of one word keep only the newest.
     */
    protected List<AudioFile> records = new ArrayList<AudioFile>();
    
    private ViewGroup picFrame1;
    private ViewGroup picFrame2;
    private ViewGroup picFrame3;
    private ViewGroup picFrame4;
    private ImageView wordPic1;
    private ImageView wordPic2;
    private ImageView wordPic3;
    private ImageView wordPic4;
    private ImageView singlePic;
    private RelativeLayout picContainer;
    protected int pointsEarned;
    
    /**
     * Number of upload callbacks seen so far; onRecordDone compares it with records.size() to know
     * when every upload has answered.
     */
    private int recordIndex = 0;
    /**
     * Word shown by startAt; the getters for text, audio, pictures and id all read it, so
     * setCurrentWord must run before them.
     */
    private Word currentWord;
    
    /**
     * Fallback recorder used when the evaluator can not be used.
     */
    private class Recorder {
        private MediaRecorder recorder;
        private String outputPath;

        /**
         * Configures the MediaRecorder in the order its state machine requires (source, format,
         * encoder, output file, prepare), writing 3GP/AMR-NB audio to msc/ise.3gp on external
         * storage; a failed prepare is only logged.
         */
        public Recorder(){
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            outputPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/msc/ise.3gp";
            recorder.setOutputFile(outputPath);
            try {
                recorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Maps a level to one of four volume images: 0 gives the first, 1 the second, 2 to 5 the
         * third, and 6 or more the fourth; the buffer is not read.
         */
        public void onAudioLevel(int i, byte[] buffer) {
            if (i==0){
                volumeIcon.setImageResource(R.drawable.record_volumn_1);
            } else if (i<2){
                volumeIcon.setImageResource(R.drawable.record_volumn_2);
            } else if (i <6) {
                volumeIcon.setImageResource(R.drawable.record_volumn_3);
            } else {
                volumeIcon.setImageResource(R.drawable.record_volumn_4);
            }
        }

        /**
         * Follows the same flow as the activity's playAudio, but after playback or a playback
         * error it also deletes the played file before showing the score; setup exceptions are
         * only logged.
         */
        public void playAudio(final String path, final float score) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(path);
                mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        hideSpeakMonster();
                        // View.post runs the file delete and the score display as a task on the UI
                        // thread.
                        wordPic1.post(new Runnable() {
                            public void run() {
                                new File(Uri.parse(path).getPath()).delete();
                                showScoreResult(score);
                            }
                        });
                        mediaPlayer.release();
                        mediaPlayer = null;
                        
                    }
                });
                mediaPlayer.setOnErrorListener(new OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int i, int j) {
                        hideSpeakMonster();
                        wordPic1.post(new Runnable() {
                            public void run() {
                                new File(Uri.parse(path).getPath()).delete();
                                showScoreResult(score);
                            }
                        });
                        mediaPlayer.release();
                        mediaPlayer = null;
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    }
                });
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the lowest volume image, then starts capture; an IllegalStateException from start
         * is caught and logged.
         */
        public void startRecording() {
            volumeIcon.setVisibility(View.VISIBLE);
            volumeIcon.setImageResource(R.drawable.record_volumn_1);

            try {
                recorder.start();
            } catch (IllegalStateException e){
                e.printStackTrace();
            }
        }

        /**
         * Stops and releases the MediaRecorder and drops the reference, so this Recorder cannot
         * record again; each fallback builds a new Recorder.
         */
        public void stopRecording() {
            try {
                recorder.stop();
                recorder.release();
            } catch (IllegalStateException e){
                e.printStackTrace();
            }
            recorder = null;
            volumeIcon.setVisibility(View.INVISIBLE);
        }

        /**
         * Plays the fallback take with a fixed score of 3.5, which showScoreResult turns into two
         * stars and four points (at least 3.0 but under 4.0). If no file was written, that score
         * is shown at once without playback. The 300 ms delay lets the speak monster slide in
         * before playback and its animation start.
         */
        public void playRecording() {
            final File file = new File(outputPath);
            if (file.exists() == false) {
                showScoreResult(3.5f);
            } else {
                recordView.setVisibility(View.INVISIBLE);
                showSpeakMonster();
                speakMonster.postDelayed(new Runnable() {
                    public void run() {
                        startSpeakAnimation();
                        playAudio(Uri.fromFile(file).toString(), 3.5f);
                    }
                }, 300);
            }
        }

    }
    
    /**
     * Starts the speak monster one own-height below its place and slides it up over 200 ms, while
     * the listen monster slides down out of view; before layout the measured heights are 0, so
     * nothing moves.
     */
    private void showSpeakMonster() {
        speakMonster.setVisibility(View.VISIBLE);
        speakMonster.setTranslationY(speakMonster.getMeasuredHeight());
        speakMonster.animate().translationY(0).setDuration(200);
        listenMonster.animate().translationY(listenMonster.getMeasuredHeight());
    }
    
    private void hideSpeakMonster() {
        speakMonster.animate().translationY(speakMonster.getMeasuredHeight());
    }
    
    /**
     * Same slide-in as the speak monster, with the listen monster starting from one own-height
     * below.
     */
    private void showListenMonster() {
        listenMonster.setVisibility(View.VISIBLE);
        listenMonster.setTranslationY(listenMonster.getMeasuredHeight());
        listenMonster.animate().translationY(0).setDuration(200);
    }
    
    /**
     * WAV file the evaluator records into; onScore plays it back and saveRecord encodes it.
     */
    private String getRecordPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()+"/msc/ise.wav";
    }
    
    /**
     * Encodes the evaluator's WAV into a file named by the current time: AAC in an MP4 container
     * on API 21 and later, ADTS on API 16 to 20, and nothing below 16. Nothing is saved when
     * quizSetId is 0 unless the practice type is pp_imitate, which this class's getPracticeType
     * does not return.
     */
    private void saveRecord() {
        if (quizSetId == 0 && !"pp_imitate".equals(getPracticeType())) { 
            return;
        }
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + String.format("/msc/%s", System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            filePath += ".mp4";
            try {
                AacEncoder.encodeToM4a(getRecordPath(), filePath);
            } catch (IOException e) {
                System.err.println(e.getMessage());
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            filePath += ".adts";
            AacEncoder.encodeToAdts(getRecordPath(), filePath);
        } else {
            System.err.println("does not support API under 16");
            return;
        }
        // The record carries the word id, the evaluator score and the duration, which is read from
        // the source WAV and not from the encoded file.
        AudioFile audioFile = new AudioFile(new File(filePath));
        audioFile.putInt("id", getCurrentWordId());
        audioFile.putFloat("evalScore", score);
        audioFile.setDuration(getAudioDuration(getRecordPath()));
        //if previous record of the word has been saved, delete it. 
        if(ListUtils.size(records) > 0) {
            AudioFile previousAudioFile = records.get(records.size() - 1);
            if (previousAudioFile.getId() == getCurrentWordId()) {
                records.set(records.size() - 1, audioFile);
                deleteRecordFile(previousAudioFile);
            } else {
                records.add(audioFile);
            }
        } else {
            records.add(audioFile);
        }
    }
    
    /**
     * Counts one finished upload. Once the count reaches records.size(), it posts the grade
     * request built from records and only logs a failed response; with three records, the third
     * callback triggers the post. synchronized stops concurrent callbacks from losing increments.
     */
    private synchronized void onRecordDone() {
        recordIndex++;
        if(recordIndex >= records.size()) {
            RequestBuilder reqBuilder = buildSubmitRequest();
            reqBuilder.postWithTimeout(new RequestBuilder.ResponseListener() {
                @Override
                public void onResponse(RequestBuilder request, ApiException error, JsonModel model) {
                    if (error != null) {
                        System.err.println(error.getMessage());
                    }
                }
            });
        }
    }
    
    private void deleteRecordFile(FileAttachment audioFile) {
        String filePath = audioFile.getLocalPath();
        File f = new File(filePath);
        f.delete();
    }
    
    /**
     * Releases any previous player, then prepares the new one asynchronously and starts it when
     * ready. Completion and error both hide the speak monster and post showScoreResult with the
     * given score, so the result screen follows playback whether or not it succeeds. Exceptions
     * during setup reach the same end through onPlaybackFailed.
     */
    private void playAudio(String uri, final float score) {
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
            mediaPlayer.setDataSource(uri);
            mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    hideSpeakMonster();
                    wordPic1.post(new Runnable() {
                        public void run() {
                            showScoreResult(score);            
                        }
                    });
                    mediaPlayer.release();
                    mediaPlayer = null;
                    
                }
            });
            mediaPlayer.setOnErrorListener(new OnErrorListener() {
                public boolean onError(MediaPlayer mp, int i, int j) {
                    hideSpeakMonster();
                    wordPic1.post(new Runnable() {
                        public void run() {
                            showScoreResult(score);  
                        }
                    });
                    mediaPlayer.release();
                    mediaPlayer = null;
                    return true;
                }
            });
            // prepareAsync returns at once; playback begins in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            onPlaybackFailed(score);
        } catch (IllegalArgumentException e) {
            onPlaybackFailed(score);
        } catch (SecurityException e) {
            onPlaybackFailed(score);
        }
    }

    /**
     * Releases any half-built player and shows the score directly on the calling thread.
     */
    private void onPlaybackFailed(float score) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        hideSpeakMonster();
        showScoreResult(score);
    }
    
    /**
     * Reads the container duration in milliseconds. Any failure, including a missing file or
     * missing metadata, is reported and replaced by 1 for follow_up_sound or 2 for any other
     * practice type.
     */
    private int getAudioDuration(String path) {
        int duration = 0;
        try {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(path);
            String time = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(time);
        } catch (Exception ex) {
            ErrorHandler.reportThrowable(ex);
            if (getPracticeType().equals("follow_up_sound")){
                duration = 1;
            } else {
                duration = 2;
            }
        }
        return duration;
    }
    
    /**
     * Starts one upload per kept record; each callback counts toward onRecordDone and then deletes
     * the local file of the result.
     */
    @Override
    protected void onBeforeSubmit() {
        for (AudioFile record : records) {
            ApiService.getInstance().send(record, new ApiService.ApiCallback() {
                @Override
                public void onResult(FileAttachment result, ApiException error) {
                    onRecordDone();
                    String filePath = result.getLocalPath();
                    File f = new File(filePath);
                    f.delete();
                }
            });
        }

    }
    
    @Override
    protected String getPracticeType() {
        return "follow_up_sound";
    }

    /**
     * Called on touch down: starts the evaluator with the current word's name, the WAV output path
     * and this activity as the callback.
     */
    protected void onFinished() {
        audioRecorder.startEvaluating(getWordAudioName(), getRecordPath(), this);
    }

    /**
     * Called on touch move: while the fallback recorder runs, it shows a random level from 0 to 7
     * through onAudioLevel; otherwise it does nothing.
     */
    protected void updateCoinCount() {
        if (recorder != null) {
            Random rand = new Random();
            recorder.onAudioLevel(rand.nextInt(8), null);
        }
    }

    /**
     * Called on touch release: an active fallback recorder is stopped, its take is played back
     * with the fixed score, and the recorder is dropped. The evaluator is stopped in every case.
     */
    protected void openTestScore() {
        if (recorder != null) {
            recorder.stopRecording();
            recorder.playRecording();
            recorder = null;
        } 
        audioRecorder.stop();
    }

    /**
     * Reads testWords at wordIndex directly rather than currentWord; after startAt both point at
     * the same word.
     */
    protected String getWordAudioName() {
        return testWords.get(wordIndex).getName();
    }

    protected int getWordPartCount() {
        return ListUtils.size(currentWord.getImages());
    }

    protected String getWordText() {
        return currentWord.getName();
    }

    protected String getWordAudioUrl() {
        return currentWord.getAudio();
    }

    /**
     * Thresholds that showScoreResult uses for one, two and three stars.
     */
    protected float getPassScore() {
        return 1.5f;
    }

    protected float getGoodScore() {
        return 3.0f;
    }

    protected float getPerfectScore() {
        return 4.0f;
    }

    protected void resetStars() {
        imitateStar3.setImageResource(R.drawable.ic_word_star_empty);
        imitateStar2.setImageResource(R.drawable.ic_word_star_empty);
        imitateStar1.setImageResource(R.drawable.ic_word_star_empty);
    }

    /**
     * Both icons must hold AnimationDrawable images, or the casts fail.
     */
    protected void startSpeakAnimation() {
        AnimationDrawable speakingAnim = (AnimationDrawable) speakingAnimIcon.getDrawable();
        speakingAnim.start();
        AnimationDrawable voiceAnim = (AnimationDrawable) voiceIcon.getDrawable();
        voiceAnim.start();
    }

    /**
     * Logs the word id in answerLog and stores the evaluation. The word counts as correct only
     * with two or more recorded stars, so a one-star pass is saved but not listed as correct.
     */
    protected void recordWordResult() {
        Word word = testWords.get(wordIndex);
        int wordId = word.getId();
        answerLog.append(wordId + ",");
        practiceData.saveWordEvaluation(word, pointsEarned, score, "follow_up_sound", starCount);
        if (starCountRecorded > 1) {
            this.correctWords.append(wordId + ",");
        }
    }

    protected int getCurrentWordId() {
        return currentWord.getId();
    }

    /**
     * Builds the grade request: one JSON object per record with wordId, practiceType and a payload
     * holding the record's URL under voice, sent as a JSON string together with the word set id.
     */
    protected RequestBuilder buildSubmitRequest() {
        JSONArray records_json = new JSONArray();
        for (AudioFile record : records) {
            JsonModel json = new JsonModel(null);
            json.putInt("wordId", record.getInt("id"));
            json.putString("practiceType", getPracticeType());
            JsonModel payload = new JsonModel(null);
            payload.putString("voice", record.getUrl());
            json.putModel("payload", payload);
            records_json.add(json);
        }
        RequestBuilder reqBuilder = new RequestBuilder(String.format("students/%d/words/saveWordSetWordGradePayload", studentId))
                .putParam("wordSetId", quizSetId)
                .putParam("grade", records_json.toJSONString());
        return reqBuilder;
    }

    /**
     * Evaluator callback: hides the record controls, slides in the speak monster and, after 300
     * ms, plays the WAV back; showScoreResult follows from playAudio's completion or error path.
     * The score is stored first so that the posted runnable and saveRecord see it.
     */
    @Override
    public void onScore(float score) {
        recordView.setVisibility(View.INVISIBLE);
        showSpeakMonster();
        this.score = score;
        speakMonster.postDelayed(new Runnable() {
            public void run() {
                startSpeakAnimation();
                playAudio(Uri.fromFile(new File(getRecordPath())).toString(), FollowUpSoundActivity.this.score);
            }
        }, 300);
    }

    /**
     * Makes the ic_right icon visible, reads its on-screen rect, and places the coin reward 13 dp
     * left of and 4 dp above that rect.
     */
    protected void showRecordResult(int starCount, int starCountRecorded) {
        Rect rect = new Rect();
        Point point = new Point();
        View rightIcon = findViewById(R.id.ic_right);
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.getGlobalVisibleRect(rect, point);
        recordView.setVisibility(View.INVISIBLE);
        showCoinReward(
                rect.left - DisplayUtils.dpToPx(this, 13),
                rect.top - DisplayUtils.dpToPx(this, 4),
                starCount, 
                starCountRecorded
                );
    }

    /**
     * Plays the star sound and fills one star image.
     */
    protected void playStarAnimation(ImageView imageView) {
        SoundEffectPlayer.play("test_score_star.mp3");
        imageView.setImageResource(R.drawable.ic_word_star_full);
    }

    /**
     * Preloads the word's main image and every part image.
     */
    @Override
    protected void preloadWordImages(Word word) {
        preloadImage(word.getImage());
        for (Word wordPart : word.getImages()) {
            preloadImage(wordPart.getImage());
        }
    }

    @Override
    public void onEndOfSpeech() {
        volumeIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Resets stars and points, then checks thresholds from highest down with Math.max, so only the
     * best level sticks. For example, 3.2 fails the 4.0 check and passes 3.0, giving two stars and
     * four points; the 1.5 check keeps those values, and the two star animations run at 200 and
     * 700 ms. A score under 1.5 gives no stars, one point and the failure sound.
     */
    protected void showScoreResult(float score) {
        wordName.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);

        pointsEarned = 0;
        starCountRecorded = 0;
        starCount = 0;
        resetStars();

        if (Float.compare(score, getPerfectScore()) >= 0) {
            starCount = 3;
            starCountRecorded = 3;
            pointsEarned = 5;
            imitateStar3.postDelayed(new Runnable() {
                public void run() {
                    playStarAnimation(imitateStar3);
                }
            }, 1200);
        }

        if (Float.compare(score, getGoodScore()) >= 0) {
            starCount = Math.max(starCount, 2);
            starCountRecorded = Math.max(starCountRecorded, 2);
            pointsEarned = Math.max(pointsEarned, 4);
            imitateStar2.postDelayed(new Runnable() {
                public void run() {
                    playStarAnimation(imitateStar2);
                }
            }, 700);
        }

        if (Float.compare(score, getPassScore()) >= 0) {
            starCount = Math.max(starCount, 1);
            starCountRecorded = Math.max(starCountRecorded, 1);
            pointsEarned = Math.max(pointsEarned, 3);
            imitateStar1.postDelayed(new Runnable() {
                public void run() {
                    playStarAnimation(imitateStar1);
                }
            }, 200);
        } else {
            pointsEarned = Math.max(pointsEarned, 1);
            // Play sound only when failed.
            SoundEffectPlayer.play("runaway.mp3");
        }
    }

    /**
     * Uses the same four-level mapping as Recorder.onAudioLevel, fed by the evaluator.
     */
    @Override
    public void onVolume(int volume) {
        if(volume == 0){
            volumeIcon.setImageResource(R.drawable.record_volumn_1);
        }else if(volume < 2){
            volumeIcon.setImageResource(R.drawable.record_volumn_2);
        }else if(volume < 6){
            volumeIcon.setImageResource(R.drawable.record_volumn_3);
        }else{
            volumeIcon.setImageResource(R.drawable.record_volumn_4);
        }
    }

    /**
     * Returns 3 when the score result is shown and 2 otherwise.
     */
    @Override
    protected int getDefaultGrade(boolean showScoreResult) {
        return showScoreResult ? 3 : 2;
    }

    protected ImageView playAudioButton;
    protected ImageView imitateStar1;
    protected ImageView imitateStar2;
    protected ImageView imitateStar3;
    /**
     * Stars shown on the result screen and stars recorded with the word; showScoreResult sets both
     * to the same value, and recordWordResult judges correctness from the recorded one.
     */
    protected int starCount;
    protected int starCountRecorded;

    /**
     * Evaluator errors: 10702 switches to the fallback Recorder and starts it at once, so the
     * press in progress still records; 10118 shows the recording-permission toast; any other code
     * is scored 0, which shows the failed result.
     */
    @Override
    public void onError(int errorCode) {
        if (errorCode == 10702) {
            recorder = new Recorder();
            recorder.startRecording();
        } else if (errorCode == 10118) {
            showToast(activity.getString(R.string.recording_permission_required));
        } else {
            volumeIcon.setVisibility(View.INVISIBLE);
            showScoreResult(0);
        }
    }
    
    /**
     * Past the last word it submits the grade. Otherwise it resets the screen, lays out the word's
     * pictures and, after a 200 ms fade-in, plays the word audio.
     */
    @Override
    protected void startAt(int index) {
        if (isWordIndexPastEnd(index)) {
            submitGrade();
        } else {
            wordIndex = index;

            showListenMonster();
            findViewById(R.id.ic_right).setVisibility(View.INVISIBLE);
            resultView.setVisibility(View.GONE);

            setCurrentWord(index);
            int wordPartCount = getWordPartCount();

            wordPic1.setImageResource(0);
            wordPic2.setImageResource(0);
            wordPic3.setImageResource(0);
            wordPic4.setImageResource(0);
            wordPic1.setVisibility(View.GONE);
            wordPic2.setVisibility(View.GONE);
            wordPic3.setVisibility(View.GONE);
            wordPic4.setVisibility(View.GONE);
            singlePic.setVisibility(View.GONE);
            // Tile positions in pageWidth units: two pictures sit side by side, moved down by half
            // a tile; three put two on top and the third centered below; four form a 2x2 grid.
            // With a 600 px container, tiles are 300 px and the third of three sits at x 150, y
            // 300.
            final int pic_offset = 0;
            final int screenWidth = pageWidth;
            // Zero or one part picture both use the full-width single frame.
            if (wordPartCount <= 1) {
                ListUtils.loadImage(singlePic, getWordPartText(0), pic_offset);
                singlePic.setVisibility(View.VISIBLE);

            } else if (wordPartCount == 2) {
                wordPic1.setVisibility(View.VISIBLE);
                wordPic2.setVisibility(View.VISIBLE);

                ListUtils.loadImage(wordPic1, getWordPartText(0), pic_offset);
                ListUtils.loadImage(wordPic2, getWordPartText(1), pic_offset);

                picFrame1.setTranslationY(screenWidth / 2);
                picFrame2.setTranslationY(screenWidth / 2);
                picFrame2.setTranslationX(screenWidth);

            } else if (wordPartCount == 3) {
                wordPic1.setVisibility(View.VISIBLE);
                wordPic2.setVisibility(View.VISIBLE);
                wordPic3.setVisibility(View.VISIBLE);

                ListUtils.loadImage(wordPic1, getWordPartText(0), pic_offset);
                ListUtils.loadImage(wordPic2, getWordPartText(1), pic_offset);
                ListUtils.loadImage(wordPic3, getWordPartText(2), pic_offset);
                picFrame1.setTranslationY(0);
                picFrame2.setTranslationY(0);
                picFrame2.setTranslationX(screenWidth);
                picFrame3.setTranslationX(screenWidth / 2);
                picFrame3.setTranslationY(screenWidth);

            } else if (wordPartCount >= 4) {
                wordPic1.setVisibility(View.VISIBLE);
                wordPic2.setVisibility(View.VISIBLE);
                wordPic3.setVisibility(View.VISIBLE);
                wordPic4.setVisibility(View.VISIBLE);

                ListUtils.loadImage(wordPic1, getWordPartText(0), pic_offset);
                ListUtils.loadImage(wordPic2, getWordPartText(1), pic_offset);
                ListUtils.loadImage(wordPic3, getWordPartText(2), pic_offset);
                ListUtils.loadImage(wordPic4, getWordPartText(3), pic_offset);
                picFrame1.setTranslationY(0);
                picFrame2.setTranslationY(0);
                picFrame2.setTranslationX(screenWidth);
                picFrame3.setTranslationX(0);
                picFrame3.setTranslationY(screenWidth);
                picFrame4.setTranslationX(screenWidth);
                picFrame4.setTranslationY(screenWidth);
            }

            wordName.setText(getWordText());
            wordName.setVisibility(View.VISIBLE);
            volumeIcon.setVisibility(View.INVISIBLE);

            // Progress is 1-based against a maximum of testWords.size().
            progressBar.setProgress(index + 1);

            // Recording stays disabled until the word audio has played, when playWordAudio's
            // callback enables it.
            picContainer.setAlpha(0);
            recordButton.setEnabled(false);
            playAudioButton.setVisibility(View.VISIBLE);
            picContainer.postDelayed(new Runnable() {
                public void run() {
                    picContainer.animate().alpha(1);
                    playWordAudio(getWordAudioUrl());
                }
            }, 200);
        }
    }

    /**
     * Play word audio, and enable record button when done.
     */
    protected void playWordAudio(String url) {
        // Hides the record controls during playback; the Runnable passed to playAudio shows them
        // again and enables recording.
        recordView.setVisibility(View.GONE);
        playAudio(url, new Runnable() {
            public void run() {
                recordButton.setEnabled(true);
                recordView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBeginOfSpeech() {
        volumeIcon.setVisibility(View.VISIBLE);
        volumeIcon.setImageResource(R.drawable.record_volumn_1);
    }

    protected void setCurrentWord(int index) {
        this.currentWord = testWords.get(index);
    }

    protected String getWordPartText(int index) {
        return currentWord.getImageAt(index);
    }

    /**
     * True once index reaches the number of test words.
     */
    protected boolean isWordIndexPastEnd(int index) {
        return index >= ListUtils.size(testWords);
    }

    /**
     * Binds views and handlers. The picture frames are built in a runnable delayed by 300 ms that
     * reads picContainer's measured width, and that runnable makes the first startAt call at the
     * start_from extra or 0.
     */
    @Override
    protected void startTest() {
        wordName = (TextView) findViewById(R.id.word_name);
        recordView = findViewById(R.id.record_view);
        recordButton = findViewById(R.id.btn_record);
        volumeIcon = (ImageView) findViewById(R.id.record_volume);
        listenMonster = findViewById(R.id.listen_monster);
        speakMonster = findViewById(R.id.speak_monster);
        speakingAnimIcon = (ImageView) speakMonster.findViewById(R.id.monster_speaking);
        voiceIcon = (ImageView) speakMonster.findViewById(R.id.monster_voice);
        playAudioButton = (ImageView)findViewById(R.id.play_audio);
        playAudioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Guards the replay after the last word, where testWords has no entry at
                // wordIndex.
                if (wordIndex < ListUtils.size(testWords)) {
                    recordView.setVisibility(View.GONE);
                    final Word word = testWords.get(wordIndex);
                    playWordAudio(word.getString("audio"));
                }
            }
        });
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Holding the button records: down starts evaluation, move refreshes the fallback
                // volume image, and up stops and scores. The replay button stays disabled while
                // the button is held.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    playAudioButton.setEnabled(false);
                    onFinished();
                    break;
                case MotionEvent.ACTION_UP:
                    openTestScore();
                    volumeIcon.setVisibility(View.INVISIBLE);
                    playAudioButton.setEnabled(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    updateCoinCount();
                    break;
                default:
                    break;
                }
                // Consuming every event keeps ACTION_MOVE and ACTION_UP coming to this listener
                // after ACTION_DOWN.
                return true;
            }
        });

        picContainer = (RelativeLayout) findViewById(R.id.pic_container);
        picContainer.postDelayed(new Runnable() {
            public void run() {
                final int screenWidth = picContainer.getMeasuredWidth();
                pageWidth = screenWidth / 2;

                // Builds four tiles of half the container width, plus a full-width frame for a
                // single picture; all are added to picContainer, and startAt places them later by
                // translation.
                picFrame1 = (ViewGroup) getLayoutInflater().inflate(R.layout.grid_item_pic, null);
                wordPic1 = (ImageView) picFrame1.findViewById(R.id.word_pic);
                picContainer.addView(picFrame1, screenWidth / 2, screenWidth / 2);

                picFrame2 = (ViewGroup) getLayoutInflater().inflate(R.layout.grid_item_pic, null);
                wordPic2 = (ImageView) picFrame2.findViewById(R.id.word_pic);
                picContainer.addView(picFrame2, screenWidth / 2, screenWidth / 2);

                picFrame3 = (ViewGroup) getLayoutInflater().inflate(R.layout.grid_item_pic, null);
                wordPic3 = (ImageView) picFrame3.findViewById(R.id.word_pic);
                picContainer.addView(picFrame3, screenWidth / 2, screenWidth / 2);

                picFrame4 = (ViewGroup) getLayoutInflater().inflate(R.layout.grid_item_pic, null);
                wordPic4 = (ImageView) picFrame4.findViewById(R.id.word_pic);
                picContainer.addView(picFrame4, screenWidth / 2, screenWidth / 2);

                View frameForSinglePic = getLayoutInflater().inflate(R.layout.grid_item_pic, null);
                singlePic = (ImageView) frameForSinglePic.findViewById(R.id.word_pic);
                picContainer.addView(frameForSinglePic, screenWidth, screenWidth);

                int startIndex =  getIntent().getIntExtra("start_from", 0);
                startAt(startIndex);
            }
        }, 300);

        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        progressBar.setMax(ListUtils.size(testWords));

        resultView = findViewById(R.id.imitate_result);
        imitateStar1 = (ImageView) resultView.findViewById(R.id.imitate_star_1);
        imitateStar2 = (ImageView) resultView.findViewById(R.id.imitate_star_2);
        imitateStar3 = (ImageView) resultView.findViewById(R.id.imitate_star_3);

        resultView.findViewById(R.id.btn_redo_one).setOnClickListener(this);
        resultView.findViewById(R.id.btn_next).setOnClickListener(this);
    }

    /**
     * Redo replays the same word without saving; next saves the take, records the result and shows
     * the coin reward.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_redo_one:
            startAt(wordIndex);
            break;
        case R.id.btn_next:
            saveRecord();
            recordWordResult();

            resultView.setVisibility(View.GONE);
            showRecordResult(starCount, starCountRecorded);
            break;
        }
    }

    /**
     * Creates the evaluator and loads the effect sounds before they are needed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioRecorder = PronunciationEvaluator.create(this);
        SoundEffectPlayer.getSoundId("runaway.mp3");
        SoundEffectPlayer.getSoundId("great.mp3");
        SoundEffectPlayer.getSoundId("good.mp3");
    }

    /**
     * Advances to the next word; startAt submits the grade once past the last one.
     */
    @Override
    protected void onDelayedTick() {
        startAt(wordIndex + 1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_follow_up_sound;
    }
}
