/*
 * Runs a picture-book imitation practice: loadData fetches the answers and drops empty ones, then
 * startTest sets up a swipe-locked ViewPager of illustrations above a RecyclerView with one
 * recording row per answer and a final submit row. Drag scrolling snaps row by row in
 * SnapScrollListener, and the row that becomes current calls startAt and turns the pager through
 * toPageIndex. A take goes to PronunciationEvaluator, and its score shows as stars while the WAV
 * is encoded to AAC and uploaded on a background thread. Submit needs a scored, uploaded take on
 * every row, then computes grade and coins and posts them. onDestroy deletes local files and keeps
 * or removes uploads depending on resultSaved.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.AudioFile;
import com.privoza.client.model.FileAttachment;
import com.privoza.client.model.ImitationResult;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.ScoredPage;
import com.privoza.client.model.WordCache;
import com.privoza.client.media.AacEncoder;
import com.privoza.client.media.EvaluatorCallback;
import com.privoza.client.media.PronunciationEvaluator;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.ApiService;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.LinearLayoutManagerWithSmoothScroller;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * recordedAudios and convertedAudios hold one slot per answer in answer order, and each slot
 * starts as null. pageImages holds only the answers that have an image, so pager pages and list
 * rows are matched through toPageIndex.
 */
public class PicturebookImitate2Activity extends BaseAudioActivity {
    /**
     * Created in onCreate; it records to a WAV path and reports back through the EvaluatorCallback
     * passed to startEvaluating.
     */
    private PronunciationEvaluator recorder;
    /**
     * Row height in pixels: 235dp, multiplied by screenScale when the screen isn't 720dp wide.
     * Together with footerGap it gives the scroll distance of one row.
     */
    private int headerHeight;
    private int footerGap;
    private ViewPager pager;
    private PageAdapter pageAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManagerWithSmoothScroller layoutManager;
    private RecordingAdapter recordingAdapter;
    private List<ScoredPage> recordedAudios;
    private List<AudioFile> convertedAudios;
    private List<String> pageImages;    // 图片的url地址
    /**
     * The row whose record button is enabled. It stays -1 until updateCoinCount or onFinished sets
     * it to currentIndex.
     */
    private int selectedIndex;
    /**
     * A grade from 1 to 3, set only by computeScores and sent as totalScore.
     */
    private int grade2;
    private MediaMetadataRetriever metadataRetriever;   // 获取音频时长
    /**
     * Screen width in dp divided by 720. A value of 1 means the layouts are used unscaled.
     */
    private float screenScale;
    /**
     * Set once the result is stored. cleanUpRecordings reads it to decide whether uploaded takes
     * are kept or removed.
     */
    private boolean resultSaved = false;
    private int userId;
    /**
     * True from the start of a take until its score arrives or it is stopped by hand; while true,
     * row clicks do nothing and list scrolling is off.
     */
    private boolean recording = false;

    /**
     * Returns the current answer's content string, which startEvaluating receives as its first
     * argument.
     */
    private String getContentPath() {
        return currentPage.getString("content");
    }

    /**
     * Each call gives a new WAV path in the msc folder of external storage, named by the current
     * time in milliseconds.
     */
    private String createRecordingPath() {
        String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        String ts = String.valueOf(System.currentTimeMillis());
        return String.format("%s/msc/%s.wav", storageRoot, ts);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_picturebook_imitate_portrait;
    }

    private void cleanUpRecordings() {
        // Both lists are null if loadData never succeeded, so there is nothing to clean.
        if (recordedAudios == null || convertedAudios == null) {
            return;
        }
        // Collects the keys of uploaded takes that must be deleted remotely because no result was
        // saved.
        List<String> tempUrls = new ArrayList<>();
        for (AudioFile audio : convertedAudios) {
            if (audio == null) {
                continue;
            }

            // Only a take with a URL was uploaded. Its target key either joins the user's cached
            // recordings, when the result was saved, or is queued for removal.
            if (audio.getUrl() != null) {
                String key = audio.getTarget();
                if (!TextUtils.isEmpty(key)) {
                    if (resultSaved) {
                        WordCache.getInstance().appendRecording(userId, key);
                    } else {
                        tempUrls.add(key);
                    }
                }
            }
            // The encoded local file is deleted whether or not it was uploaded.
            deleteRecording(audio);
        }
        if (tempUrls.size() > 0) {
            removeRemoteResources(tempUrls);
        }
        // The raw WAV takes are deleted only when no result was saved.
        if (!resultSaved) {
            for (ScoredPage page : recordedAudios) {
                if (page != null) {
                    deleteLocalFile(page.getPath());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The retriever is released before cleanup; IOException is the only checked exception
        // declared for release().
        try {
            metadataRetriever.release();
        } catch (IOException e) {
            // release() is declared to throw from API 29 on.
        }
        cleanUpRecordings();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recorder = PronunciationEvaluator.create(this);
        metadataRetriever = new MediaMetadataRetriever();
        SoundEffectPlayer.getSoundId("runaway.mp3");
        SoundEffectPlayer.getSoundId("great.mp3");
        SoundEffectPlayer.getSoundId("good.mp3");
        // Read once here; cleanup and the upload callbacks key their WordCache entries by this id.
        userId = AccountManager.getInstance().getUserData().getId();
    }


    @Override
    protected int getTestWordCount() {
        // Counts only non-empty answers, because removeEmptyAnswers edits the same list before it
        // is used.
        return ListUtils.size(answers);
    }

    @Override
    protected String getPracticeType() {
        return "pp_imitate";
    }

    @Override
    protected int getDefaultGrade(boolean resetGrade) {
        // Always returns 2, whatever the value of resetGrade.
        return 2;
    }

    @Override
    protected RequestBuilder buildGradeRequest() {
        String testType = getPracticeType();
        // The path carries the student id and paragraph id. The optional ids are added only when
        // they are non-zero.
        RequestBuilder request = new RequestBuilder(String.format("students/%d/words/paragraphs/%d/saveTestGrade", studentId, paragraph2.getId()));
        request.putParam("paragraphPtype", testType);
        request.putParam("totalScore", grade2);
        request.putParam("totalCoins", gotCoinCount);
        if (quizSetId != 0) {
            request.putParam("wordSetId", quizSetId);
        }
        if (catalogueId != 0) {
            request.putParam("catalogueId", catalogueId);
        }
        if (isStandalone()) {
            request.putParam("mergeBySkillType", 1);
        }
        request.putParam("usedTime", elapsedSeconds);
        return request;
    }

    @Override
    protected void startTest() {
        super.startTest();
        // Row height and gap in pixels, before any scaling.
        headerHeight = DisplayUtils.dpToPx(activity, 235);
        footerGap = DisplayUtils.dpToPx(activity, 15);
        // 页面控件
        pager = (ViewPager) findViewById(R.id.view_pager);
        pager.setOffscreenPageLimit(1);
        pager.setPageMargin(0);
        pageAdapter = new PageAdapter();
        pager.setAdapter(pageAdapter);
        // disable swipe
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Example: a screen 1080px wide at density 1.5 is 720dp, so screenScale is exactly 1 and
        // nothing is resized. At density 3 it is 0.5, and headerHeight halves.
        screenScale = DisplayUtils.width() / (720.f * DisplayUtils.density());
        if (Float.compare(screenScale, 1.f) != 0) {
            headerHeight *= screenScale;
            // After the first layout the pager gets a fixed 1.8:1 shape; for example, 1080px wide
            // gives 600px tall. On API 16 and later the listener then removes itself.
            pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    int width = pager.getWidth();
                    rllp.width = width;
                    rllp.height = (int) (width / 1.8f);
                    pager.setLayoutParams(rllp);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
        layoutManager = new LinearLayoutManagerWithSmoothScroller(this);
        recyclerView = (RecyclerView) findViewById(R.id.view_recorder);
        recyclerView.setLayoutManager(layoutManager);
        recordingAdapter = new RecordingAdapter();
        recyclerView.setAdapter(recordingAdapter);
        // The snap listener reads headerHeight in its constructor, so it has to be created after
        // the scaling above.
        recyclerView.addOnScrollListener(new SnapScrollListener());
        // No row accepts recording until the first page finishes and gets selected.
        selectedIndex = -1;
        startAt(0);
    }

    @Override
    protected void loadData() {
        // Fetches from the test_url extra while showing the loading indicator. On error it only
        // reports the error, so answers and the slot lists stay unset.
        testUrl = getIntent().getStringExtra("test_url");
        showLoading();
        // imageSize sends the screen width in pixels with the request.
        new RequestBuilder(testUrl).putParam("paragraphPtype", getPracticeType())
                .putParam("imageSize", DisplayUtils.width())
                .get(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(RequestBuilder requestBuilder, ApiException error, JsonModel res) {
                        hideLoading();
                        if (error != null) {
                            ErrorHandler.handleApiException(activity, error);
                        } else {
                            paragraph2 = res.getModel(Paragraph.class, "paragraph");
                            answers = res.getModelList("answers");
                            // This must run before the slot lists are built, so that all the lists
                            // share the same indices.
                            removeEmptyAnswers(answers);

                            recordedAudios = new ArrayList<>();
                            convertedAudios = new ArrayList<>();
                            pageImages = new ArrayList<>();
                            // Every answer adds one null slot to both recording lists, but only
                            // answers with an image add a pager page.
                            for (JsonModel answer : answers) {
                                String url = answer.getString("image");
                                if (url != null) {
                                    pageImages.add(url);
                                }
                                recordedAudios.add(null);
                                convertedAudios.add(null);
                            }
                            checkAllLoaded();
                        }
                    }
                });
    }

    /**
     * Removes, in place, every answer whose content is null or empty.
     */
    private static void removeEmptyAnswers(List<JsonModel> answers) {
        // answers里面会包含空的句子，需要把空句子排除掉
        List<Integer> indices = new ArrayList<>();
        int count = ListUtils.size(answers);
        for (int i = 0; i < count; i++) {
            String content = answers.get(i).getString("content");
            if (TextUtils.isEmpty(content)) {
                indices.add(i);
            }
        }
        // Example: empty answers at 1 and 3 are removed as index 3 first, then 1.
        for (int i = indices.size() - 1; i >= 0; i--) { // 倒序排列不需要再调整索引
            // The (int) cast makes this call the remove-by-index overload rather than
            // remove(Object).
            answers.remove((int) indices.get(i));
        }
    }

    private static void deleteRecording(FileAttachment attachment) {
        deleteLocalFile(attachment.getLocalPath());
    }

    /**
     * A path with no file behind it is simply left alone.
     */
    private static void deleteLocalFile(String path) {
        File file = new File(path);
        file.delete();
    }

    /**
     * Moves both views together: the list to the given row, and the pager to that row's
     * illustration page.
     */
    private void scrollToItem(int position) {
        recyclerView.smoothScrollToPosition(position);
        pager.setCurrentItem(toPageIndex(position), true);
    }

    @Override
    protected void startAt(int index) {
        // Any index past the last answer, including the submit row, is ignored.
        if (index < ListUtils.size(answers)) {
            // Starting from the first answer also calls openTestScore.
            if (index == 0) {
                openTestScore();
            }
            currentIndex = index;
            currentPage = answers.get(index);
            // timedPage is the next answer, or null on the last one.
            if (index + 1 < ListUtils.size(answers)) {
                timedPage = answers.get(index + 1);
            } else {
                timedPage = null;
            }
            resumeAudio();
        }
    }

    @Override
    public void updateCoinCount() {
        // Marks the current row as the one that may record and stops its play animation.
        selectedIndex = currentIndex;
        getCoinDrawable(currentIndex);
    }

    @Override
    public void onFinished() {
        selectedIndex = currentIndex;
        getCoinDrawable(currentIndex);
    }

    // 判断是否跨过一页
    private class SnapScrollListener extends RecyclerView.OnScrollListener {
        /**
         * The sum of scrollDelta at each idle point, which is the list's scroll offset as long as
         * every row is exactly pageSize tall.
         */
        private int accumulatedOffset = 0; // dy的累计
        private boolean dragging = false; // 是否正在拖拽
        /**
         * scrollDelta gathers dy since the last idle state; pageSize is one row plus its gap.
         */
        private int scrollDelta = 0, pageSize;
        /**
         * Set when a drag turns into a fling, so the snapped row also becomes current right away.
         */
        private boolean pendingSnap = false;

        public SnapScrollListener() {
            pageSize = headerHeight + footerGap;
        }

        /**
         * Rounds the offset to a row using the remainder of the last scroll. A remainder of 50px
         * or more moves on in the scroll direction; less falls back. Example with pageSize 300:
         * offset 300 dragged +120 gives 420, rest 120, adjust 180, target 600, row 2. Dragged +30
         * gives 330 and adjust -30, so row 1. Dragged -120 gives 180, rest -120 and adjust -180,
         * so target 0 and row 0. The result is clamped to 0..n-1.
         */
        private int findNearestPage() {
            int rest = scrollDelta % pageSize;
            int adjust;
            int n = ListUtils.size(answers);
            int speed = Math.abs(rest);
            if (speed >= 50) {
                adjust = (rest > 0 ? pageSize : -pageSize) - rest;
            } else {
                adjust = -rest;
            }
            int target = accumulatedOffset + adjust;
            target = Math.min(target, (n - 1) * pageSize);
            target = Math.max(target, 0);
            return target / pageSize;
        }

        /**
         * Switches playback only when the new row's holder is bound. Asking for the row that is
         * already current does nothing, so the second call after a programmatic scroll has no
         * effect.
         */
        private void snapToPage(int newIndex) {
            if (newIndex == currentIndex) {
                return;
            }
            pauseAudio();
            RecordingViewHolder holder = (RecordingViewHolder) recyclerView.findViewHolderForAdapterPosition(newIndex);
            if (holder != null) {
                holder.startPlayAnimation();
                holder.setRecordEnabled(false);
                startAt(newIndex);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) { // 拖拽
                dragging = true;
            } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                if (dragging) {
                    pendingSnap = true;
                }
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // A zero delta means nothing moved, so there is nothing to snap.
                if (scrollDelta != 0) {
                    accumulatedOffset += scrollDelta;
                    if (dragging) {
                        dragging = false;
                        int newIndex = findNearestPage();
                        scrollToItem(newIndex);
                        if (pendingSnap) {
                            snapToPage(newIndex);
                            pendingSnap = false;
                        }
                    } else {
                        snapToPage(accumulatedOffset / pageSize);
                    }
                    scrollDelta = 0;
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            scrollDelta += dy;
        }
    }

    /**
     * Only bound recording rows (type 0) are updated; the submit row and off-screen rows are
     * skipped.
     */
    private void getCoinDrawable(int index) {
        if (recordingAdapter.getItemViewType(index) == 0) {
            RecordingViewHolder holder = (RecordingViewHolder) recyclerView.findViewHolderForAdapterPosition(index);
            if (holder != null) {
                holder.stopPlayAnimation();
                holder.setRecordEnabled(true);
            }
        }
    }

    /**
     * Stops and releases any current player first, so only one clip plays at a time. The new
     * player starts in onPrepared, and it releases itself and leaves mediaPlayer null on
     * completion or error.
     */
    private void playAudio(String audioPath) {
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
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    // Returning true marks the error as handled, so MediaPlayer does not call the
                    // completion listener after this error.
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        }
    }

    private void removeRemoteResource(String key) {
        List<String> keys = new ArrayList<>();
        keys.add(key);
        // 删除远程资源上的指定资源
        removeRemoteResources(keys);
    }

    /**
     * Posts all the keys as one JSON array. The keys are added to the user's cached recordings
     * only after the server accepts them; on error nothing is cached.
     */
    private void removeRemoteResources(final List<String> keys) {
        // 删除远程资源上的指定资源
        final JSONArray array = new JSONArray();
        for (String key : keys) {
            array.put(key);
        }
        RequestBuilder request = new RequestBuilder("v3/qn/removeUserResources").putParam("keys", array).setJsonStreamer(true);
        request.postWithTimeout(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder requestBuilder, ApiException error, JsonModel response) {
                if (error == null) {
                    for (String key : keys) {
                        WordCache.getInstance().appendRecording(userId, key);
                    }
                }
            }
        });
    }

    /**
     * Maps a list row to its illustration page: the number of answers with an image up to and
     * including that row, minus one. Example: with images on answers 0 and 2 but not 1, row 1
     * gives page 0 and row 2 gives page 1. Row answers.size(), the submit row, is accepted and
     * gives the last image page; any other out-of-range row throws.
     */
    private int toPageIndex(int position) {
        if (position == 0) {
            return 0;
        } else if (position < 0 || position > answers.size()) {
            throw new IllegalArgumentException();
        }
        int pageIndex = -1, i = -1;
        for (JsonModel answer : answers) {
            String url = answer.getString("image");
            if (url != null) {
                pageIndex++;
            }
            i++;
            if (i == position) {
                break;
            }
        }
        return pageIndex;
    }

    /**
     * One recording row. It plays the answer's audio, records and scores a take, shows stars,
     * plays the take back and uploads it. Holders are recycled, so position is reset on every
     * bind.
     */
    private class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, EvaluatorCallback {
        private View rootView;
        private TextView progressText, contentText;
        private ImageView recordButton, playButton;
        private View starView;
        private View playRecordingButton;
        /**
         * WAV path of the take in progress; onScore uses it for playback, saving and the
         * ScoredPage.
         */
        private String recordingPath;   // 本地录音文件路径
        private int position;           // 当前下标

        public RecordingViewHolder(View view) {
            super(view);
            this.rootView = view;
            progressText = (TextView) view.findViewById(R.id.txt_progress);
            starView = view.findViewById(R.id.star_view);
            contentText = (TextView) view.findViewById(R.id.txt_content_to_imitate);
            // Text grows on screens wider than 720dp and shrinks on narrower ones; at exactly 1
            // the layout's size stays.
            if (Float.compare(screenScale, 1.f) > 0) {
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            } else if (Float.compare(screenScale, 1.f) < 0) {
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
            playButton = (ImageView) view.findViewById(R.id.btn_play_audio);
            playButton.setOnClickListener(this);
            recordButton = (ImageView) view.findViewById(R.id.btn_record);
            recordButton.setOnClickListener(this);
            playRecordingButton = (ImageView) view.findViewById(R.id.btn_play_recording);
            playRecordingButton.setOnClickListener(this);
            // Tapping the row itself also reaches onClick, as recording_item.
            rootView.setOnClickListener(this);
        }

        /**
         * Acts only while the play button shows the animation. It then restores the normal icon
         * and re-enables the button.
         */
        private void stopPlayAnimation() {
            Drawable drawable = playButton.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                AnimationDrawable animator = (AnimationDrawable) drawable;
                animator.stop();
                playButton.setImageResource(R.drawable.ic_original_audio);
                playButton.setEnabled(true);
            }
        }

        /**
         * Gives the encoded-file path that convertAudio writes to: .mp4 on API 21 and later, .adts
         * on 16 to 20, and null below 16 after reporting a device warning.
         */
        private String newRecordingFilePath() {
            String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            String ts = String.valueOf(System.currentTimeMillis());
            String path = String.format("%s/msc/%s", storageRoot, ts);
            int apiSDK = Build.VERSION.SDK_INT;
            if (apiSDK >= Build.VERSION_CODES.LOLLIPOP) {
                path += ".mp4";
            } else if (apiSDK >= Build.VERSION_CODES.JELLY_BEAN) {
                path += ".adts";
            } else {
                path = null;
                ErrorHandler.reportDeviceWarning("API " + apiSDK);
            }
            return path;
        }

        /**
         * Gives the same suffix as newRecordingFilePath; it is used in the upload target name.
         */
        private String getAudioExtension() {
            int apiSDK = Build.VERSION.SDK_INT;
            String suffix = null;
            if (apiSDK >= Build.VERSION_CODES.LOLLIPOP) {
                suffix = ".mp4";
            } else if (apiSDK >= Build.VERSION_CODES.JELLY_BEAN) {
                suffix = ".adts";
            }
            return suffix;
        }

        /**
         * Returns the parsed METADATA_KEY_DURATION value, which MediaMetadataRetriever reports in
         * milliseconds. Any failure, including a null value, is reported and leaves the result at
         * 1.
         */
        private int getDurationSeconds(String path) {
            int duration = 1;
            try {
                metadataRetriever.setDataSource(path);
                String value = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = Integer.parseInt(value);
            } catch (Exception e) {
                ErrorHandler.reportThrowable(e);
            }
            return duration;
        }

        /**
         * Replaces this row's take. Any earlier uploaded take is removed remotely, and a new
         * AudioFile goes into convertedAudios at once. Encoding, reading the duration and
         * uploading then run on a new thread. Submit counts the row only once that AudioFile has a
         * URL.
         */
        private void saveRecording(final String wavFilePath, float evalScore) {
            String aacFilePath = newRecordingFilePath();
            // Below API 16 nothing can be encoded, so nothing is saved.
            if (aacFilePath == null) {
                return;
            }
            AudioFile oldAudio = convertedAudios.get(position);
            if (oldAudio != null && oldAudio.getUrl() != null) {
                String oldKey = oldAudio.getTarget();
                if (!TextUtils.isEmpty(oldKey)) {
                    removeRemoteResource(oldKey);
                }
            }
            String extension = getAudioExtension();
            final AudioFile audioFile = new AudioFile(new File(aacFilePath));
            audioFile.putInt("id", 0);
            audioFile.putFloat("evalScore", evalScore);
            int accountId = AccountManager.getInstance().getUserData().getId();
            long ts = System.currentTimeMillis();
            // Example target: user 7, paragraph 15, row 2 on API 21 or later gives
            // u7/15/rec2-<millis>.mp4.
            audioFile.setTarget(String.format("u%d/%d/rec%d-%d%s", accountId, paragraph2.getId(), position, ts, extension));
            convertedAudios.set(position, audioFile);
            final String newAacFilePath = aacFilePath;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // send is called from this background thread, so it gets a Looper for its
                    // callback to be delivered on (and for a failed duration read to be reported).
                    // Looper.loop() blocks here until the callback quits it.
                    Looper.prepare();
                    final Looper looper = Looper.myLooper();
                    // Encoding runs first, so the file behind audioFile exists by the time send is
                    // called.
                    convertAudio(wavFilePath, newAacFilePath);
                    audioFile.setDuration(getDurationSeconds(wavFilePath));
                    ApiService.getInstance().send(audioFile, new ApiService.ApiCallback() {
                        @Override
                        public void onResult(FileAttachment attachment2, ApiException error) {
                            if (error == null) {
                                // On success the key is flagged in the cache and the local encoded
                                // file is deleted. In either case the looper quits and the thread
                                // ends.
                                WordCache.getInstance().setRecordingFlag(userId, attachment2.getTarget());
                                deleteRecording(attachment2);
                            } else {
                                ErrorHandler.handleApiException(PicturebookImitate2Activity.this, error);
                            }
                            looper.quit();
                        }
                    });
                    Looper.loop();
                }
            }).start();
        }

        /**
         * Writes the AAC file in the container that newRecordingFilePath's suffix names. Below API
         * 16 nothing is written.
         */
        private void convertAudio(String wavFilePath, String aacFilePath) {
            int apiSdk = Build.VERSION.SDK_INT;
            if (apiSdk >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    AacEncoder.encodeToM4a(wavFilePath, aacFilePath);
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
            } else if (apiSdk >= Build.VERSION_CODES.JELLY_BEAN) {
                AacEncoder.encodeToAdts(wavFilePath, aacFilePath);
            } else {
                System.err.println("does not support API under 16");
            }
        }

        @Override
        public void onVolume(int volume) {

        }

        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        /**
         * Enables the first one, two or three star views according to starsForScore and shows the
         * group. With 0 stars the group is still shown, with every star disabled.
         */
        private void showStars(float score) {
            int stars = starsForScore(score);
            View star3 = starView.findViewById(R.id.imitate_star_3);
            star3.setEnabled(stars >= 3);
            View star2 = starView.findViewById(R.id.imitate_star_2);
            star2.setEnabled(stars >= 2);
            View star1 = starView.findViewById(R.id.imitate_star_1);
            star1.setEnabled(stars >= 1);
            starView.setVisibility(View.VISIBLE);
        }

        /**
         * Swaps in the animated drawable and starts it; the button stays disabled until
         * stopPlayAnimation runs.
         */
        private void startPlayAnimation() {
            playButton.setEnabled(false);
            playButton.setImageResource(R.drawable.picturebook_audio_playing);
            AnimationDrawable animator = (AnimationDrawable) playButton.getDrawable();
            animator.start();
        }

        @Override
        public void onScore(float score) {
            recordButton.setImageResource(R.drawable.select_record);
            playRecordingButton.setVisibility(View.VISIBLE);
            playAudio(recordingPath);
            showStars(score);
            saveRecording(recordingPath, score);
            ScoredPage page = new ScoredPage(recordingPath, pager.getCurrentItem(), score);
            recordedAudios.set(position, page);
            recordingAdapter.notifyDataSetChanged();
            recording = false;
            layoutManager.setScrollEnabled(true);
        }

        @Override
        public void onError(int errorCode) {
            SoundEffectPlayer.play("runaway.mp3");
            if (errorCode == 10118) {
                showToast(activity.getString(R.string.recording_permission_required));
            }
        }


        public void setRecordEnabled(boolean enabled) {
            recordButton.setEnabled(enabled);
        }

        /**
         * Refreshes a recycled holder for row pos. It sets progress such as 3/10, the text, and
         * the stars and playback button from recordedAudios. Recording is enabled only on
         * selectedIndex. The selected row stops the play animation, and the current row shows it
         * if it isn't selected yet.
         */
        public void bind(int pos) {
            position = pos;
            JsonModel answer = answers.get(pos);
            progressText.setText(String.format("%d/%d", pos + 1, answers.size()));
            contentText.setText(answer.getString("content"));
            ScoredPage page = recordedAudios.get(pos);
            if (page == null) {
                starView.setVisibility(View.INVISIBLE);
                playRecordingButton.setVisibility(View.GONE);
            } else {
                showStars(page.getScore());
                playRecordingButton.setVisibility(View.VISIBLE);
            }
            recordButton.setImageResource(R.drawable.select_record);
            recordButton.setVisibility(View.VISIBLE);
            setRecordEnabled(pos == selectedIndex);
            if (pos == selectedIndex) {
                stopPlayAnimation();
            } else if (pos == currentIndex) {
                startPlayAnimation();
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.recording_item:
                    if (!recording) {
                        if (position != currentIndex) {
                            scrollToItem(position);
                            break;
                        }
                        // 当前项：继续执行播放
                    } else {
                        break;
                    }
                case R.id.btn_play_audio: // 点击播放按钮
                    // Replays the row's audio through startAt. Recording stays off until the row
                    // is selected again.
                    recordButton.setEnabled(false);
                    startPlayAnimation();
                    startAt(position);
                    break;
                case R.id.btn_play_recording: { // 播放之前的录音
                    ScoredPage rec = recordedAudios.get(position);
                    if (rec != null) {
                        playAudio(rec.getPath());
                    }
                }
                break;
                case R.id.btn_record: // 录音
                    Log.d("Imitation", "#record# mBindPosition = " + position + ", mSelectedItem = " + selectedIndex);
                    Drawable drawable = recordButton.getDrawable();
                    // A running animation on the record button means a take is in progress, so
                    // this tap stops it; otherwise the tap starts a new take.
                    if (drawable instanceof AnimationDrawable) {
                        recorder.stop();
                        AnimationDrawable animator = (AnimationDrawable) drawable;
                        animator.stop();
                        recordButton.setImageResource(R.drawable.select_record);
                        playRecordingButton.setVisibility(View.VISIBLE);
                        recording = false;
                        layoutManager.setScrollEnabled(true);
                    } else {
                        // Scrolling stays off while recording so the row can't change in the
                        // middle of a take; onScore or the stop branch turns it back on.
                        layoutManager.setScrollEnabled(false);
                        recording = true;
                        playRecordingButton.setVisibility(View.INVISIBLE);
                        // Recording again deletes the previous WAV and hides its stars.
                        ScoredPage page = recordedAudios.get(position);
                        if (page != null) {
                            deleteLocalFile(page.getPath());
                            starView.setVisibility(View.INVISIBLE);
                        }
                        recordButton.setImageResource(R.drawable.picturebook_recording);
                        AnimationDrawable animator = (AnimationDrawable) recordButton.getDrawable();
                        animator.start();
                        recordingPath = createRecordingPath();
                        recorder.startEvaluating(getContentPath(), recordingPath, this);// 开始录音
                    }
                    break;
            }
        }
    }

    /**
     * Rows 0..n-1 are recording rows (type 0), and row n is the submit row (type 1).
     */
    private class RecordingAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return ListUtils.size(answers) + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == ListUtils.size(answers) ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 0) { // 录音item
                View view = activity.getLayoutInflater().inflate(R.layout.picturebook_recording_item, parent, false);
                // Row height scales with screenScale, matching headerHeight.
                if (Float.compare(screenScale, 1.f) != 0) {
                    ViewGroup.LayoutParams layout = view.getLayoutParams();
                    layout.height *= screenScale;
                    view.setLayoutParams(layout);
                }
                holder = new RecordingViewHolder(view);
            } else if (viewType == 1) { // 提交结果item
                View view = activity.getLayoutInflater().inflate(R.layout.picturebook_imitate_action, parent, false);
                int height;
                // The submit row fills the screen height the pager leaves. Up to API 23 it also
                // subtracts one row's height and gap.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    height = DisplayUtils.height() - pager.getMeasuredHeight() - footerGap - headerHeight;
                } else {
                    height = DisplayUtils.height() - pager.getMeasuredHeight();
                }
                ViewGroup.LayoutParams layout = view.getLayoutParams();
                layout.height = height;
                view.setLayoutParams(layout);
                holder = new SubmitViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The submit row needs no binding.
            if (position < ListUtils.size(answers)) {
                RecordingViewHolder recHolder = (RecordingViewHolder) holder;
                recHolder.bind(position);
                // The selected state marks the row that may record.
                holder.itemView.setSelected(position == selectedIndex);
            }
        }
    }

    /**
     * One page per answer that has an image, loaded from pageImages.
     */
    private class PageAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.picturebook_page, container, false);
            ListUtils.loadImage((ImageView) view.findViewById(R.id.picturebook_illustration), pageImages.get(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return ListUtils.size(pageImages);
        }
    }

    /**
     * Turns each recorded score into a grade record and coins. A score of 4 or more gives 5 stars
     * and 3 coins, 3 or more gives 4 and 2, 1.5 or more gives 3 and 1, and anything lower gives 1
     * star and no coins. Only scores of 1.5 or more count as passes for the overall grade. Null
     * slots are skipped but still advance page.
     */
    private void computeScores() {
        gotCoinCount = 0;
        int n = 0, page = 0;
        for (ScoredPage rec : recordedAudios) {
            ++page;
            if (rec == null) {
                continue;
            }
            int stars;
            int coins = 0;
            float score = rec.getScore();
            if (Float.compare(score, 4.f) >= 0) {
                ++n;
                stars = 5;
                coins = 3;
            } else if (Float.compare(score, 3.f) >= 0) {
                ++n;
                stars = 4;
                coins = 2;
            } else if (Float.compare(score, 1.5f) >= 0) {
                ++n;
                stars = 3;
                coins = 1;
            } else {
                stars = 1;
            }
            // page - 1 is the answer's index, because page was incremented first.
            practiceData.putGradeRecord(page - 1, stars);
            gotCoinCount += coins;
        }
        int total2 = getTestWordCount();
        // The grade compares passes with the answer count using strict bounds. With 10 answers, 10
        // passes give 3, 6 to 9 give 2, and 5 or fewer give 1.
        if (n > total2 * .9f) {
            grade2 = 3;
        } else if (n > total2 * .5f) {
            grade2 = 2;
        } else {
            grade2 = 1;
        }
    }

    /**
     * Gives display stars from 0 to 3 using the same thresholds as computeScores: 4 or more, 3 or
     * more, 1.5 or more.
     */
    private int starsForScore(float score) {
        int stars = 0;
        if (Float.compare(score, 4.f) >= 0) {
            stars = 3;
        } else if (Float.compare(score, 3.f) >= 0) {
            stars = 2;
        } else if (Float.compare(score, 1.5f) >= 0) {
            stars = 1;
        }
        return stars;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When request code 0 returns OK, the result is marked saved and the grade is recorded
        // locally before the screen closes.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            resultSaved = true;
            if (quizSetId != 0) {
                PracticeManager.recordGradeAndCoins(studentId, classId, quizSetId, getCurrentType(), grade2, gotCoinCount);
            } else if (catalogueId != 0) {
                PracticeManager.recordGrade(studentId, catalogue.getId(), catalogueId, getCurrentType(), grade2);
            }
            finish();
        }
    }

    /**
     * The last list row; its button is centered in the space below the pager.
     */
    private class SubmitViewHolder extends RecyclerView.ViewHolder {
        private View submitButton;

        public SubmitViewHolder(View itemView) {
            super(itemView);
            submitButton = itemView.findViewById(R.id.btn_submit);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) submitButton.getLayoutParams();
            int p = DisplayUtils.height() - pager.getMeasuredHeight() - footerGap - headerHeight;
            // Example: with 600px left and 45dp = 90px at density 2, the top margin is 255px.
            int margin = (p - DisplayUtils.dpToPx(activity, 45)) / 2;
            layoutParams.setMargins(0, margin, 0, 0);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submitting first scrolls to the first row without an uploaded recording,
                    // so scoring only runs when every row has one.
                    int i = 0, n = recordedAudios.size();
                    for (; i < n; i++) {
                        if (recordedAudios.get(i) == null || convertedAudios.get(i) == null
                                || convertedAudios.get(i).getUrl() == null) {
                            scrollToItem(i);
                            return;
                        }
                    }
                    submitButton.setEnabled(false);
                    computeScores();
                    submitRecordings();
                }
            });
        }

        /**
         * Mean score of all takes. It is only reached after the submit check, so no slot is null;
         * an empty list gives 0.
         */
        private float getAverageScore() {
            float n = 0;
            for (ScoredPage rec : recordedAudios) {
                n += rec.getScore();
            }
            int count = ListUtils.size(recordedAudios);
            if (count != 0) {
                n /= count;
            }
            return n;
        }

        /**
         * The takes as the paragraph result keeps them, one per answer in order, so that the
         * result screen can replay them.
         */
        private String buildPayloadJson() {
            com.alibaba.fastjson.JSONArray p = new com.alibaba.fastjson.JSONArray();
            // Reads all three lists at the same index, and none of their slots may be null at this
            // point.
            for (int i = 0; i < convertedAudios.size(); i++) {
                com.alibaba.fastjson.JSONObject j = new com.alibaba.fastjson.JSONObject();
                j.put("sentence", answers.get(i).getString("content"));
                j.put("voice", convertedAudios.get(i).getUrl());
                j.put("duration", convertedAudios.get(i).getDuration());
                j.put("evalScore", recordedAudios.get(i).getScore());
                p.add(j);
            }
            return p.toJSONString();
        }

        /**
         * Sends the grade request with the average score and the payload. On success it records
         * the grade and builds an ImitationResult. It then opens ViewImitateResultActivity with
         * the original extras plus the paragraph and result ids, and finishes. On error the button
         * is re-enabled so the user can retry.
         */
        private void submitRecordings() { // upload recording data
            showLoading();
            RequestBuilder request = buildGradeRequest();
            request.putParam("evalScore", getAverageScore());
            request.putParam("payload", buildPayloadJson());
            request.postWithTimeout(new RequestBuilder.ResponseListener() {
                @Override
                public void onResponse(RequestBuilder requestBuilder, ApiException error, JsonModel res) {
                    hideLoading();
                    if (error == null) {
                        setResult(RESULT_OK);
                        // resultSaved makes onDestroy's cleanup keep the uploaded takes in the
                        // cache.
                        resultSaved = true;
                        if (quizSetId != 0) {
                            PracticeManager.recordGradeAndCoins(studentId, classId, quizSetId, getCurrentType(), grade2, gotCoinCount);
                        } else if (catalogueId != 0) {
                            PracticeManager.recordGrade(studentId, catalogue.getId(), catalogueId, getCurrentType(), grade2);
                        }
                        ImitationResult result = ImitationResult.create();
                        result.put("quizSetId", quizSetId);
                        result.put("paragraphResultId", res.getInt("paragraphResultId"));
                        result.put("recordingNumber", res.getInt("recordingNumber"));
                        result.put("answers", answers);
                        result.put("pages", pageImages);
                        result.put("recordedAudios", recordedAudios);
                        result.put("convertedAudios", convertedAudios);
                        result.put("grade", grade2);
                        result.put("coins", gotCoinCount);
                        result.put("title", paragraph2.getTitle());
                        result.put("paragraphId", paragraph2.getId());
                        Intent intent = new Intent(activity, ViewImitateResultActivity.class);
                        intent.putExtras(getIntent());
                        intent.putExtra("paragraph_id", paragraph2.getId());
                        intent.putExtra("result_id", res.getInt("paragraphResultId"));
                        startActivity(intent);
                        finish();
                    } else {
                        ErrorHandler.handleApiException(activity, error);
                        submitButton.setEnabled(true);
                    }
                }
            });
        }
    }
}
