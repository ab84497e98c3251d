/*
 * Runs one web-based practice game inside a WebView and connects it to native audio, speech
 * synthesis, grading, sharing and navigation. onCreate reads the practice type, student, class and
 * either a quiz set or a catalogue from the intent, then buildGameUrl turns them into the page
 * address and sets the screen orientation. The page calls into JsBridge, and every asynchronous
 * answer goes back through callJs, which passes the page's numeric callback id to its
 * webviewJsBridge function. Results saved by the bridge land in activity fields that the share
 * image, goNext and onBackPressed read later. goNext reads the practice chosen by fetchNextName,
 * so that call has to come first.
 */
package com.privoza.client.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.media.AudioPlayer.PlayerListener;
import com.privoza.client.media.TtsCallback;
import com.privoza.client.media.TtsSpeaker;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.ParagraphItem;
import com.privoza.client.model.PracticeItem;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.PracticeManager.PracticeType;
import com.privoza.client.model.Post;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Student;
import com.privoza.client.model.WordCache;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.ResourceCache;
import com.privoza.client.util.TimeFormatter;
import com.privoza.client.widget.ShareContentDialog;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each practice in a chain runs as its own instance. goNext starts the next one with
 * REQ_NEXT_PRACTICE, and onActivityResult passes its result back up and finishes, so the whole
 * chain unwinds to the original caller.
 */
public class WebGameActivity extends BaseActivity {
    /**
     * Reported to the page by getBuildVersion, added to the user agent, and stored by
     * clearWebCacheIfOld as the marker that the cache has already been cleared.
     */
    private static final int BUILD_VERSION = 13;
    /**
     * Path segments such as findSomething are appended to this base, and isGameUrl uses its
     * scheme, host and port to decide which navigations stay inside the WebView.
     */
    private static final String GAME_BASE_URL = "https://app.example/game/";

    public class JsBridge {
        /**
         * Holds the activity passed in at construction. onCreate passes this activity, so calling
         * finish on it closes the game.
         */
        private Activity activity;

        public JsBridge(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public int getBuildVersion() {
            return BUILD_VERSION;
        }

        @JavascriptInterface
        public void showLog(String message) {
            Log.d("JS", message);
        }

        @JavascriptInterface
        public String getSessionToken() {
            return AccountManager.getInstance().getUserData().getSessionToken();
        }

        /**
         * Builds and shows views, so the work is posted to the UI thread. The share image is
         * rendered only once per activity, and later calls show the same dialog and bitmap again.
         */
        @JavascriptInterface
        public void share() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (shareDialog == null) {
                        View view = buildShareView();
                        Bitmap bitmap = captureView(view);
                        shareDialog = new ShareContentDialog(WebGameActivity.this.activity);
                        shareDialog.setBitmap(bitmap);
                    }
                    shareDialog.show();
                }
            });
        }

        /**
         * Fire-and-forget synthesis into the shared TTS file. It has no callback and leaves the
         * cached-text state unchanged.
         */
        @JavascriptInterface
        public void tts(String text) {
            ttsEngine.speak(text, getTtsOutputPath(), null);
        }

        /**
         * Together these record which text the file at getTtsOutputPath currently holds, so
         * repeated requests for the same text can skip synthesis.
         */
        private String lastTtsText;
        private boolean ttsAudioReady;

        /**
         * Every path answers the page exactly once with the given callback id. A replay answers
         * when playback completes or fails, and a new synthesis answers on completion or on error.
         */
        @JavascriptInterface
        public void tts(final String text, final int callback) {
            // Replay the last synthesized file when the same text is requested again
            if (ttsAudioReady && text.equals(lastTtsText)) {
                playAudioFile(getTtsOutputPath(), false, new Runnable() {
                    @Override
                    public void run() {
                        callJs(callback);
                    }
                });
                return;
            }

            ttsEngine.speak(text, getTtsOutputPath(), new TtsCallback() {
                @Override
                public void onBegin() {
                }

                @Override
                public void onProgress(int percent) {
                }

                @Override
                public void onCompleted() {
                    // lastTtsText is set only after a complete synthesis, so a half-written file
                    // is never replayed.
                    ttsAudioReady = true;
                    lastTtsText = text;
                    callJs(callback);
                }

                @Override
                public void onError(int i) {
                    // Clearing the flag forces the next request to synthesize again, even if its
                    // text matches lastTtsText.
                    ttsAudioReady = false;
                    callJs(callback);
                }
            });
        }

        /**
         * Answers the callback with the same url after playback ends or fails, so the page can
         * tell which clip finished.
         */
        @JavascriptInterface
        public void playAudio(String url, boolean loop, int callback) {
            playAudioFile(url, loop, new PlayAudioDoneCallback(url, callback));
        }

        /**
         * Always reports RESULT_OK, unlike the back button, which does so only after saveResult
         * has run.
         */
        @JavascriptInterface
        public void goBack() {
            activity.setResult(Activity.RESULT_OK);
            finish();
        }

        /**
         * Starts the practice that fetchNextName stored in currentPractice, passing along the
         * running list of share results.
         */
        @JavascriptInterface
        public void goNext() {
            // Clears the records held by PracticeManager before the next practice is launched.
            practiceManager.clearRecords();
            Intent intent = buildNextIntent();

            // The list is parsed from this activity's own intent, and the current game is appended
            // before it is forwarded. For example, after two earlier games the third activity
            // receives three items.
            loadShareResults();
            shareResults.add(new PracticeItem(practice.key, score, WebGameActivity.this.usedTime));
            JSONObject extras = new JSONObject();
            extras.put("shareResults", shareResults);
            intent.putExtra("shareResults", extras.toJSONString());
            startActivityForResult(intent, REQ_NEXT_PRACTICE);
        }

        /**
         * Reads stars, coins and time from the page's JSON into the activity fields that the share
         * view and goNext use. It then records the grade against either the quiz set or the
         * catalogue.
         */
        @JavascriptInterface
        public void saveResult(String resultString) {
            JSONObject result = JSONObject.parseObject(resultString);
            WebGameActivity.this.stars = result.getIntValue("stars");
            WebGameActivity.this.totalCoins = result.getIntValue("totalCoins");
            WebGameActivity.this.usedTime = result.getIntValue("usedTime");

            // How score is read depends on the practice: the scene count for find-something, the
            // word count for minimal pairs, and a fixed 1 for story reading. Any other key leaves
            // score unchanged.
            if ("fs_find_something".equals(practice.key)) {
                WebGameActivity.this.score = result.getIntValue("scene");
            } else if ("select_from_minimal_pairs".equals(practice.key)) {
                WebGameActivity.this.score = result.getIntValue("words");
            } else if ("pp_read_story".equals(practice.key)) {
                WebGameActivity.this.score = 1;
                if (bookId != 0) {
                    WordCache.getInstance().removePictureBook(studentId, bookId);
                }
            }

            // Paragraph practices are recorded per paragraph. For example, paragraphId 42 gives
            // the key "42:" followed by the practice key.
            String practiceKey = practice.key;
            if (practiceManager.isParagraphType(practiceKey)) {
                practiceKey = paragraphId + ":" + practiceKey;
            }
            // A quiz set takes precedence: when quizSetId is non-zero, the catalogue branch is not
            // reached even if catalogueId is also set.
            if (quizSetId != 0) {
                // If no classId came with the intent, it is taken from the quiz set's classroom.
                // The value is kept in the field for later saves.
                if (classId == 0) {
                    classId = quizSet.getClassroom().getId();
                }
                practiceManager.recordGradeAndCoins(
                        studentId, classId, quizSetId, practiceKey,
                        WebGameActivity.this.stars, WebGameActivity.this.totalCoins);
            } else if (catalogueId != 0) {
                practiceManager.recordGrade(
                        studentId,
                        catalogue.getParentId(),
                        catalogueId, practiceKey,
                        WebGameActivity.this.stars);
            }

            // Lets onBackPressed report RESULT_OK after a result has been stored.
            resultSaved = true;
        }

        /**
         * These belong to the bridge, not the activity. showResult writes these copies, while
         * saveResult writes the activity fields with the same names that the share view reads.
         */
        private JsonModel resultJson;
        private int stars;
        private int totalCoins;
        private int usedTime;
        private int scene;
        private int quizCount;
        private String catalogueName;

        /**
         * Opens the quiz-set or catalogue score screen with the page's result, then finishes this
         * game with RESULT_OK.
         */
        @JavascriptInterface
        public void showResult(String resultString) {
            Log.d("JS", "Show result: " + resultString);
            JSONObject result = JSONObject.parseObject(resultString);
            stars = result.getIntValue("stars");
            totalCoins = result.getIntValue("totalCoins");
            usedTime = result.getIntValue("usedTime");
            scene = result.getIntValue("scene");
            quizCount = result.getIntValue("quiz");
            resultJson = new JsonModel();
            resultJson.putInt("coin", totalCoins);
            resultJson.putInt("grade", stars);
            JSONObject rs = result.getJSONObject("rs");
            // The total coin count comes from the nested "rs" object and stays 0 when that object
            // is missing. The coins earned in this game are passed separately as got_coin_count.
            int tc = 0;
            if (rs != null) tc = rs.getIntValue("coins");
            if (quizSetId != 0) {
                startQuizSetResult(tc);
            } else {
                startCatalogueResult(tc);
            }
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }

        /**
         * Rebuilds the Assignment from the intent's JSON only to get its name for the score
         * screen, then forwards the quiz-set extras unchanged.
         */
        private void startQuizSetResult(int tc) {
            Intent intent = new Intent(WebGameActivity.this, QuizSetTestScoreActivity.class);
            String quizSetJson = getIntent().getStringExtra("quiz_set");
            Assignment assignment = new Assignment(JSONObject.parseObject(quizSetJson));
            catalogueName = assignment.getName();
            intent.putExtra("quiz_set", quizSetJson);
            intent.putExtra("quiz_set_id", quizSetId);
            intent.putExtra("quiz_set_code", quizSetCode);
            intent.putExtra("test_url", getIntent().getStringExtra("test_url"));
            intent.putExtra("current_type", practice.key);
            intent.putExtra("test_result", resultJson.toJSONString());
            intent.putExtra("studentId", studentId);
            intent.putExtra("classId", getIntent().getIntExtra("classId", 0));
            intent.putExtra("total_coin_count", tc);
            intent.putExtra("got_coin_count", totalCoins);
            putResultExtras(intent);
            activity.startActivity(intent);
        }

        /**
         * Same as startQuizSetResult, but for a catalogue: the name comes from the catalogue JSON
         * in the intent, and no class or quiz-set extras are added.
         */
        private void startCatalogueResult(int tc) {
            Intent intent = new Intent(WebGameActivity.this, CatalogueTestScoreActivity.class);
            intent.putExtra("catalogue_id", catalogueId);
            String catalogueJson = getIntent().getStringExtra("catalogue");
            Catalogue catalogue = new Catalogue(JSONObject.parseObject(catalogueJson));
            catalogueName = catalogue.getName();

            intent.putExtra("catalogue", catalogueJson);
            intent.putExtra("test_url", getIntent().getStringExtra("test_url"));
            intent.putExtra("current_type", practice.key);
            intent.putExtra("test_result", resultJson.toJSONString());
            intent.putExtra("studentId", studentId);
            intent.putExtra("total_coin_count", tc);
            intent.putExtra("got_coin_count", totalCoins);
            putResultExtras(intent);
            activity.startActivity(intent);
        }

        /**
         * Shared by both score screens. The shareResults string is forwarded as received, without
         * the current game added to it.
         */
        private void putResultExtras(Intent intent) {
            intent.putExtra("practiceType", practice.key);
            intent.putExtra("practiceQuantity", scene);
            intent.putExtra("practiceWords", quizCount);
            intent.putExtra("elapsedTime", usedTime);
            intent.putExtra("catalogue_name", catalogueName);
            intent.putExtra("shareResults", getIntent().getStringExtra("shareResults"));
        }

        /**
         * Swaps this game for the picture-book imitation screen for paragraph pid, then finishes
         * this activity so the back button does not return to it.
         */
        @JavascriptInterface
        public void imitate(int readPayAgain, int pid) {
            PracticeManager practiceManager = PracticeManager.getInstance();
            practiceManager.clearRecords();
            Intent intent = new Intent(activity, PicturebookImitate2Activity.class);
            intent.putExtra("test_url", practiceManager.buildTestUrl("pp_imitate", 0, pid));
            // A non-zero readPayAgain forwards the picture book that buildGameUrl parsed for story
            // reading. Otherwise the catalogue source is used, with the quiz set's catalogue
            // checked before the plain catalogue.
            if (readPayAgain != 0) {
                intent.putExtra("picturebook", WebGameActivity.this.picturebook.toJSONString());
            } else if (quizSet != null) {
                Catalogue catalogue = quizSet.getCatalogue();
                if (catalogue != null) {
                    intent.putExtra("catalogue_id", catalogue.getId());
                    intent.putExtra("catalogue", catalogue.toJSONString());
                }
            } else if (catalogueId != 0) {
                intent.putExtra("catalogue_id", catalogueId);
                intent.putExtra("catalogue", WebGameActivity.this.catalogue.toJSONString());
            }

            intent.putExtra("paragraph_id", pid);
            intent.putExtra("studentId", studentId);

            WebGameActivity.this.startActivity(intent);
            WebGameActivity.this.finish();
        }

        /**
         * Looks up the practice after the current one and stores it for goNext. When there is no
         * next practice the page gets a null argument, otherwise it gets the practice's title.
         */
        @JavascriptInterface
        public void fetchNextName(int callback) {
            currentPractice = findNextPractice();
            if (currentPractice == null) {
                callJs(callback, (String[]) null);
            } else {
                PracticeType practice = practiceManager.getPracticeType(currentPractice.getLabel());
                callJs(callback, practice.title);
            }
        }

        /**
         * Plays a section of one clip through the bound AudioPlayer service. The start and stop
         * arguments are seconds as strings: "1.5" seeks to 1500 ms, and progress updates pause
         * playback once the stop time is reached.
         */
        @JavascriptInterface
        public void playAudio(String audioUrl, String start, String stop, int callback) {
            // The service binds asynchronously after onCreate, so calls that arrive before the
            // connection is made are ignored and their callback is never answered.
            if (audioPlayer == null) return;

            audioStartSec = Float.parseFloat(start);
            audioStopSec = Float.parseFloat(stop);
            jsCallbackId = callback;

            // A new url restarts a one-item playlist. The section start is then applied by
            // playerListener.onStarted once playback begins, not here.
            if (lastAudioUrl == null || !lastAudioUrl.equals(audioUrl)) {
                ArrayList<Post> posts = new ArrayList<Post>();
                Post post = new Post();
                post.putString("audioUrl", audioUrl);
                post.putString("name", "WebGame");
                posts.add(post);
                audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, posts, "", 0);
                lastAudioUrl = audioUrl;
            }
            // When the same url is already loaded, the current section is paused, the player seeks
            // back to the new start, and playback resumes.
            if (!audioPlayer.isPreparing()) {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.pausePlayback();
                }
                audioPlayer.seekTo((int) (audioStartSec * 1000));
                audioPlayer.resumePlayback();
            }
        }

        /**
         * Downloads audio ahead of time so that playAudioFile can later play it from a local path.
         * A url is added to cachedAudioUrls before its request is made, so a second call for the
         * same url makes no new request and gets no answer.
         */
        @JavascriptInterface
        public void cacheAudio(String audioUrl, int cb) {
            if (!cachedAudioUrls.contains(audioUrl)) {
                cachedAudioUrls.add(audioUrl);
                ResourceCache cache = ResourceCache.getInstance(WebGameActivity.this);
                int requestId = cache.download(audioUrl, downloadListener);
                // A non-zero request id is mapped to the callback id, and DownloadListenerAdapter
                // answers it later. A request id of 0 is answered "true" right away.
                if (requestId != 0) {
                    downloadRequests.put(requestId, cb);
                }else{
                    callJs(cb, "true");
                }
            }
        }
    }

    /**
     * Returns null for any practice key not handled here, which makes onCreate finish. Setting the
     * orientation is a side effect: portrait is chosen only for story reading when the picture
     * book or paragraph is portrait.
     */
    private String buildGameUrl() {
        final String BASE_URL = GAME_BASE_URL;
        String key = practice.key;
        StringBuilder buffer = new StringBuilder();
        buffer.append(BASE_URL);

        boolean portraitMode = false;
        if ("fs_find_something".equals(key)) {
            buffer.append("findSomething");
            appendQueryParams(buffer);
            // The ids extra is added only for catalogue-based find-something games.
            if (catalogueId != 0) {
                buffer.append("&ids=" + getIntent().getStringExtra("ids"));
            }
        } else if ("select_from_minimal_pairs".equals(key)) {
            buffer.append("minimalPairs");
            appendQueryParams(buffer);
        } else if ("pp_read_story".equals(key)) {
            buffer.append("readStory");
            appendQueryParams(buffer);
            String picturebook = getIntent().getStringExtra("picturebook");
            if (picturebook != null) {
                this.picturebook = new ParagraphItem(JSONObject.parseObject(picturebook));
                bookId = this.picturebook.getId();
                buffer.append("&bookId=" + bookId);
                paragraphId = this.picturebook.getParagraphId();
                // When a picture book is supplied, it also sets bookId and paragraphId. bookId is
                // used later by saveResult and the pid parameter.
                Boolean vertical = this.picturebook.isPortrait();
                portraitMode = vertical;
            } else {
                // Without a picture book, the paragraph comes from the intent, and its orientation
                // is looked up in the quiz set's paragraphs if one is supplied.
                paragraphId = getIntent().getIntExtra("paragraph_id", 0);
                String quizSetJson = getIntent().getStringExtra("quiz_set");
                if(quizSetJson != null){
                    Assignment assignment = new Assignment(JSONObject.parseObject(quizSetJson));
                    Paragraph paragraph = assignment.getParagraph(paragraphId);
                    if(paragraph != null){
                        portraitMode = paragraph.isPortrait();
                    }
                }
            }
            buffer.append("&pid=" + paragraphId);
        } else {
            return null;
        }

        int orientation = portraitMode ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        setRequestedOrientation(orientation);
        return buffer.toString();
    }

    /**
     * These are filled in by onCreate and buildGameUrl and are read by the bridge. A value of 0
     * means "not supplied", which is why so many branches test for 0.
     */
    private int paragraphId;
    private int catalogueId;
    private int quizSetId;
    private String quizSetCode;
    private int studentId;
    private int classId;
    private int bookId;

    /**
     * The same file on external storage is overwritten by every synthesis, which is why the bridge
     * tracks which text the file currently holds.
     */
    private String getTtsOutputPath() {
        String directory = Environment.getExternalStorageDirectory().getPath();
        String outpath = directory + "/msc/tts.wav";
        return outpath;
    }

    /**
     * Adds the query string. For example, with studentId 5 and catalogueId 12 it appends
     * "?preview=false&studentId=5&cid=12".
     */
    private void appendQueryParams(StringBuilder buffer) {
        // When the intent has no preview extra, preview is true exactly when there is no student.
        boolean preview = getIntent().getBooleanExtra("preview", studentId == 0);
        buffer.append("?preview=" + preview);
        if (studentId != 0) {
            buffer.append("&studentId=" + studentId);
        }
        if (catalogueId != 0) {
            buffer.append("&cid=" + catalogueId);
        } else if (quizSetId != 0) {
            buffer.append("&wsId=" + quizSetId);
            quizSetCode = getIntent().getStringExtra("quiz_set_code");
            buffer.append("&wsCode=" + quizSetCode);
        }
    }

    /**
     * Set only by fetchNextName and read by buildNextIntent.
     */
    private GradeEntry currentPractice;
    private TtsSpeaker ttsEngine;
    private AudioPlayer audioPlayer;
    private String lastAudioUrl;
    /**
     * Section bounds, in seconds, for the AudioPlayer service. A stop value of 0 or less means
     * play to the end.
     */
    private float audioStartSec;
    private float audioStopSec;
    /**
     * A single callback slot: a new sectioned playAudio call replaces the id, and the pause or
     * stop from the earlier section then answers the new id.
     */
    private int jsCallbackId;

    private Typeface typeface;
    /**
     * Set by saveResult and read by onBackPressed.
     */
    private boolean resultSaved = false;

    private RelativeLayout rootLayout;
    private WebView webView;

    /**
     * Urls that have a download in progress.
     */
    private List<String> cachedAudioUrls = new ArrayList<String>();
    private PracticeType practice;
    private Catalogue catalogue;
    private Assignment quizSet;
    private ParagraphItem picturebook;
    private List<PracticeItem> shareResults;

    private String practicesJson;
    private int stars;
    private int totalCoins;
    private int score;
    private int usedTime;

    /**
     * Sends download results back to the page. The download id is mapped back to the callback that
     * cacheAudio stored, and the entry is removed so each request is answered once.
     */
    private class DownloadListenerAdapter implements com.thin.downloadmanager.DownloadStatusListenerV1 {
        @Override
        public void onDownloadComplete(com.thin.downloadmanager.DownloadRequest task) {
            // Marks the downloaded file as cached by its file name, which playAudioFile's cache
            // lookup then depends on.
            Uri uri = task.getDestinationURI();
            ResourceCache cache = ResourceCache.getInstance(WebGameActivity.this.activity);
            String fileName = uri.getLastPathSegment();
            cache.markCached(fileName);
            cachedAudioUrls.remove(uri.toString());
            int js = downloadRequests.remove(task.getDownloadId());
            callJs(js, "true");
        }

        @Override
        public void onDownloadFailed(com.thin.downloadmanager.DownloadRequest task, int errorCode, String errorMessage) {
            Log.e("Download", "download failed. error : " + errorMessage);
            // On failure the page gets the error text instead of "true".
            int js = downloadRequests.remove(task.getDownloadId());
            callJs(js, "Download failed: " + errorMessage);
        }

        @Override
        public void onProgress(com.thin.downloadmanager.DownloadRequest downloadTask, long totalBytes, long downloadedBytes, int progress) {

        }
    }

    /**
     * MediaPlayers that are preparing or playing, so onDestroy can release any that have not
     * finished.
     */
    private Set<MediaPlayer> activePlayers = new HashSet<MediaPlayer>();

    /**
     * Plays one clip, using the cached local file when there is one. The callback runs once,
     * whether playback completes, playback errors, or setup throws.
     */
    private void playAudioFile(String audio, boolean loop, final Runnable callback) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(loop);
            ResourceCache cache = ResourceCache.getInstance(this);
            if (cache.isCached(audio)) {
                audio = cache.resolveLocalPath(audio);
                player.setDataSource(audio);
            } else {
                player.setDataSource(audio);
            }
            // prepareAsync does not block, so playback starts from this listener once preparation
            // is done.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            // The callback runs before the player is released, then the player is removed from
            // activePlayers.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (callback != null) {
                        callback.run();
                    }
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    activePlayers.remove(mediaPlayer);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                    if (callback != null) {
                        callback.run();
                    }
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    activePlayers.remove(mediaPlayer);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and run the callback a second time.
                    return true;
                }
            });
            player.prepareAsync();
            // The player is added only after prepareAsync returns. A player that failed during
            // setup never enters the set.
            activePlayers.add(player);
        } catch (IOException ex) {
            releaseFailedPlayer(player, callback);
        } catch (IllegalArgumentException ex) {
            releaseFailedPlayer(player, callback);
        } catch (SecurityException ex) {
            releaseFailedPlayer(player, callback);
        }
    }

    /**
     * Releases a player whose setup threw and still answers the callback, so the page is not left
     * waiting.
     */
    private void releaseFailedPlayer(MediaPlayer player, Runnable callback) {
        player.release();
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Fills audioPlayer once bindService in onCreate connects and attaches the listener that runs
     * sectioned playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioPlayer = ((AudioPlayer.LocalBinder) binder).getService();
            audioPlayer.addListener(playerListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioPlayer = null;
        }
    };

    /**
     * Handles the AudioPlayer service events that drive sectioned playback: start-up seeks to the
     * section start, progress enforces the stop time, and pause or stop answers the page.
     */
    private PlayerListener playerListener = new PlayerListener() {
        @Override
        public void onStarted(AudioPlayer audioPlayer) {
            // A newly started playlist would begin at 0, so the player seeks to the requested
            // start; for example, 2.25 seconds becomes 2250 ms.
            WebGameActivity.this.audioPlayer.seekTo((int) (audioStartSec * 1000));
            WebGameActivity.this.audioPlayer.resumePlayback();
        }

        @Override
        public void onSeekComplete(AudioPlayer audioPlayer, float sec) {

        }

        @Override
        public void onResumed(AudioPlayer audioPlayer) {

        }

        @Override
        public void onPaused(AudioPlayer audioPlayer) {
            // Every pause answers the current callback, including the pause onAudioProgress makes
            // at the stop time.
            callJs(jsCallbackId);
        }

        @Override
        public void onProgress(float progress) {
            onAudioProgress(progress);
        }

        // Answers only when some playback has happened. A stop at position 0 does not answer the
        // page.
        @Override
        public void onStopped(AudioPlayer audioPlayer) {
            if (audioPlayer.getCurrentPosition() > 0) {
                callJs(jsCallbackId);
            }
        }

        @Override
        public void onReset(AudioPlayer audioPlayer) {
        }

        @Override
        public void onSongChanged(AudioPlayer p, Post post, boolean current) {
        }

        @Override
        public void onSourceChanged(AudioPlayer p, String previous, String current) {
        }
    };

    // Pauses playback once the requested stop position has been reached
    private void onAudioProgress(float sec) {
        // The position is in milliseconds and the stop time in seconds. For example, a stop of 3.2
        // pauses playback once the position reaches 3200.
        if (audioStopSec > 0 && audioPlayer.getCurrentPosition() >= audioStopSec * 1000) {
            audioPlayer.pausePlayback();
        }
    }

    /**
     * Maps a download request id to the page callback id; cacheAudio adds entries and
     * DownloadListenerAdapter removes them.
     */
    private Map<Integer, Integer> downloadRequests = new HashMap<Integer, Integer>();
    private com.thin.downloadmanager.DownloadStatusListenerV1 downloadListener = new DownloadListenerAdapter();

    /**
     * The ids and the quiz set or catalogue have to be read before buildGameUrl, because the URL
     * and orientation are built from them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String practiceType = intent.getStringExtra("practiceType");
        // Without a practice type the activity finishes before binding the service or building
        // views.
        if (practiceType == null) {
            finish();
            return;
        }
        // The binding completes asynchronously, so audioPlayer stays null until playerConnection
        // is called.
        bindService(new Intent(this, AudioPlayer.class), playerConnection, Context.BIND_AUTO_CREATE);
        practiceManager = PracticeManager.getInstance();
        practice = practiceManager.getPracticeType(practiceType);
        classId = intent.getIntExtra("classId", 0);
        studentId = intent.getIntExtra("studentId", 0);
        catalogueId = intent.getIntExtra("catalogue_id", 0);
        quizSetId = intent.getIntExtra("quiz_set_id", 0);

        // For quiz sets, the catalogue comes from the assignment. Otherwise the catalogue JSON
        // extra is parsed directly.
        if (quizSetId != 0) {
            String quizSetJson = getIntent().getStringExtra("quiz_set");
            quizSet = new Assignment(JSONObject.parseObject(quizSetJson));
            catalogue = quizSet.getCatalogue();
        } else {
            String catalogueJson = getIntent().getStringExtra("catalogue");
            catalogue = new Catalogue(JSONObject.parseObject(catalogueJson));
        }

        // An unsupported practice key ends here, before setContentView, so rootLayout stays null
        // for onDestroy.
        String url = buildGameUrl();
        if (url == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_web_game);

        ttsEngine = TtsSpeaker.create(this);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/dincond-bold.otf");

        View backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        rootLayout = (RelativeLayout) findViewById(R.id.activity_web_game);
        webView = (WebView) rootLayout.findViewById(R.id.webview);

        // This has to run after webView is assigned, because it clears that view's cache.
        clearWebCacheIfOld();
        webView.setWebViewClient(new GameWebViewClient());
        WebSettings webSettings = webView.getSettings();
        String userAgent = webSettings.getUserAgentString();
        // Adds the app's version and BUILD_VERSION to the WebView's default user agent.
        userAgent = String.format("%s LinguaApp/%s(%d)", userAgent, "1.0.7", BUILD_VERSION);
        webSettings.setUserAgent(userAgent);
        webSettings.setJavaScriptEnabled(true);
        // JavaScript has to be enabled for the page to reach the bridge, which is exposed under
        // the name the page calls it by.
        webView.addJavascriptInterface(new JsBridge(this), "iTalki");
        webView.loadUrl(url);
    }

    // Clears the web cache once when the stored build version is older than 6
    private void clearWebCacheIfOld() {
        // On a fresh install the stored value defaults to 0, so the cache is cleared and 13 is
        // stored. Later launches read 13 and skip clearing.
        int version = Preferences.getInt("build_version", 0);
        if (version < 6) {
            Preferences.putInt("build_version", BUILD_VERSION);
            webView.clearCache(true);
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode; swiping shows them only for a
     * short time.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void hideSystemBars() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Only results for REQ_NEXT_PRACTICE are handled: this activity passes on the next game's
     * result code and data, then finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_NEXT_PRACTICE) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Without a saved result, the activity finishes with whatever result was set before, or none.
     */
    @Override
    public void onBackPressed() {
        if (resultSaved) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * Reapplies the immersive flags each time the window regains focus, for example after a
     * dialog, on KitKat and newer.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideSystemBars();
        }
    }

    /**
     * Stops speech synthesis, releases any MediaPlayers that have not finished, detaches from the
     * AudioPlayer service and destroys the WebView. Each step is skipped when onCreate ended
     * before creating the object it uses.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Story reading always reports RESULT_OK when it is closed.
        if (practice != null && "pp_read_story".equals(practice.key)) {
            setResult(Activity.RESULT_OK);
        }

        if (ttsEngine != null) {
            ttsEngine.stop();
            ttsEngine.destroy();
        }
        for (MediaPlayer player : activePlayers) {
            player.release();
        }
        activePlayers.clear();
        // The service is unbound only if the connection was made; otherwise audioPlayer is still
        // null.
        if (audioPlayer != null) {
            audioPlayer.removeListener(playerListener);
            audioPlayer.releasePlayer();
            unbindService(playerConnection);
        }
        // rootLayout is set only after setContentView, so this check also skips the WebView
        // teardown after an early finish in onCreate.
        if (rootLayout != null) {
            rootLayout.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * Completion callback for the bridge's playAudio: it answers the page's callback id with the
     * url that finished.
     */
    private class PlayAudioDoneCallback implements Runnable {
        private int callbackId;
        private String audioUrl;

        public PlayAudioDoneCallback(String audioUrl, int callbackId) {
            this.audioUrl = audioUrl;
            this.callbackId = callbackId;
        }

        @Override
        public void run() {
            callJs(callbackId, audioUrl);
        }
    }

    /**
     * Keeps navigation to the game host inside the WebView and sends every other link to the
     * system as an ACTION_VIEW intent.
     */
    private class GameWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (isGameUrl(url)) {
                return false;
            }
            try {
                // If no app can open the link, the exception is caught and nothing happens, and
                // true is still returned so the WebView does not load it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ex) {
            }
            return true;
        }
    }

    /**
     * Only the scheme, host and port are compared; the path and query are ignored. Uri.getPort
     * returns -1 when no port is written, so a URL with ":8080" does not match a base without a
     * port.
     */
    private static boolean isGameUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri base = Uri.parse(GAME_BASE_URL);
        return base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getPort() == uri.getPort();
    }

    /**
     * Passes the activity's resume and pause on to the WebView.
     */
    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    // Invokes the page's webviewJsBridge with the callback id and quoted string arguments
    private void callJs(final int callbackId, final String... params) {
        StringBuilder sb = new StringBuilder();
        // Called with a null array, the bridge receives a bare null argument: callback 7 gives
        // webviewJsBridge(7, null).
        if (params == null) {
            sb.append(", null");
        } else {
            for (String param : params) {
                sb.append(',');
                sb.append('"');
                // Backslashes are escaped before quotes so that the escaping of quotes is not
                // doubled. For example, the text a"b becomes "a\"b" inside the call.
                sb.append(param == null ? null : param.replace("\\", "\\\\").replace("\"", "\\\""));
                sb.append('"');
            }
        }
        final String expr = sb.toString();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript is used from KitKat on, and older versions run the same call
                // through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("webviewJsBridge(" + callbackId + expr + ");", null);
                } else {
                    webView.loadUrl("javascript: webviewJsBridge(" + callbackId + expr + ");");
                }
            }
        });
    }

    /**
     * Builds the ordered practice list and returns the entry after the one matching the current
     * key. For example, with four entries and the current one at index 1 it returns index 2; at
     * index 3, or with no match, it returns null.
     */
    private GradeEntry findNextPractice() {
        List<GradeEntry> practices;
        if (quizSetId != 0) {
            // Stores practicesJson as a side effect, and buildNextIntent uses that stored value to
            // pick its branch.
            practicesJson = getIntent().getStringExtra("practices");
            if (practicesJson != null) {
                JsonModel json = new JsonModel(JSONObject.parseObject(practicesJson));
                practices = json.getList(GradeEntry.class, "practices");
            } else if (quizSet != null) {
                practices = quizSet.getAllGrades();
            } else {
                return null;
            }
        } else {
            // For a catalogue, its own practices come first, followed by each paragraph's
            // practices in paragraph order.
            practices = new ArrayList<GradeEntry>();
            practices.addAll(catalogue.getPracticeGrades());
            for (Paragraph paragraph : catalogue.getList(Paragraph.class, "paragraphs")) {
                practices.addAll(paragraph.getGradeEntries());
            }
        }

        // Starting at size means that when the key is not found, the check below fails and null is
        // returned.
        int current = practices.size();

        for (GradeEntry item : practices) {
            if (item.getLabel().equals(practice.key)) {
                current = practices.indexOf(item);
                break;
            }
        }

        if (current + 1 < practices.size()) {
            return practices.get(current + 1);
        }
        return null;
    }

    /**
     * Builds the intent for the practice fetchNextName selected, choosing the target screen and
     * extras by source: a forwarded practice list, a quiz-set preview, a quiz set with a student,
     * or a catalogue.
     */
    private Intent buildNextIntent() {
        Intent intent;
        String type = currentPractice.getLabel();

        // A catalogue view type of 1 is treated as vertical, which selects the picture-book
        // imitation screen for pp_imitate.
        if (quizSetId != 0) {
            int cid = 0;
            boolean vertical = false;
            if (catalogue != null) {
                cid = catalogue.getId();
                vertical = catalogue.getViewType() == 1;
            }
            // With a forwarded practice list, the original intent's extras are copied over
            // unchanged so the next activity can continue the same list.
            if (practicesJson != null) {
                int cpid = getIntent().getIntExtra("paragraph_id", 0);
                intent = practiceManager.createTestIntent(this, type, cid, cpid, vertical);
                intent.putExtra("class", getIntent().getStringExtra("class"));
                intent.putExtra("categoryId", getIntent().getIntExtra("categoryId", 0));
                intent.putExtra("typeOrParagraphId", getIntent().getIntExtra("typeOrParagraphId", 0));
                intent.putExtra("catalogue", getIntent().getStringExtra("catalogue"));
                intent.putExtra("paragraph", getIntent().getStringExtra("paragraph"));
                intent.putExtra("practices", practicesJson);
            } else {
                // With no student this is a preview, so the next test intent is built without a
                // class. With a student, the test URL is built from the quiz-set code and the
                // class id is added.
                int pid = currentPractice.getParagraphId();
                if (studentId == 0) {
                    intent = practiceManager.createTestIntent(this, type, cid, pid, vertical);
                    if (catalogue != null) {
                        intent.putExtra("catalogue", catalogue.toJSONString());
                    }
                } else {
                    if (vertical && "pp_imitate".equals(type)) {
                        intent = new Intent(this, PicturebookImitateActivity.class);
                    } else {
                        intent = PracticeManager.createIntent(this, type);
                    }
                    intent.putExtra("test_url", practiceManager.buildWordsetTestUrl(type, quizSetCode, studentId, pid));
                    intent.putExtra("classId", quizSet.getClassId());
                }
                intent.putExtra("quiz_set_id", quizSetId);
                intent.putExtra("quiz_set_code", quizSetCode);
                intent.putExtra("quiz_set", getIntent().getStringExtra("quiz_set"));
            }
        } else {
            // In catalogue mode, the test URL is built from the catalogue and the next practice's
            // paragraph id.
            if (catalogue.getViewType() == 1 && "pp_imitate".equals(type)) {
                intent = new Intent(this, PicturebookImitateActivity.class);
            } else {
                intent = PracticeManager.createIntent(this, type);
            }
            intent.putExtra("test_url", PracticeManager.getInstance().buildTestUrl(type, catalogueId, currentPractice.getParagraphId()));
            intent.putExtra("catalogue_id", catalogueId);
            intent.putExtra("catalogue", catalogue.toJSONString());
        }
        intent.putExtra("studentId", studentId);

        return intent;
    }

    /**
     * Measures the view with unspecified constraints so it takes its natural size, then draws it
     * into an ARGB_8888 bitmap of exactly that size.
     */
    public static Bitmap captureView(View view) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // a view on screen (HomeworkActivity's root) keeps the params its parent lays it out with
        if (!view.isAttachedToWindow()) view.setLayoutParams(params);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        ImageView qrCode = (ImageView) view.findViewById(R.id.qr_code);
        ListUtils.setQrCode(qrCode, "https://app.example");

        // The bitmap is sized by the measured dimensions, so a view that measures to zero width or
        // height cannot be drawn here.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);

        return bitmap;
    }

    private ShareContentDialog shareDialog;

    /**
     * Inflates the share layout without a parent and fills it with the student, the practice name,
     * the coins, the stars and either a single summary or one row per practice.
     */
    private View buildShareView() {
        View rootView = getLayoutInflater().inflate(R.layout.activity_test_score_share, null, false).findViewById(R.id.root_view);
        ImageView avatar = (ImageView) rootView.findViewById(R.id.avatar);
        TextView name = (TextView) rootView.findViewById(R.id.name);
        Student student = AccountManager.getInstance().getUserData().findChild(studentId);

        ListUtils.loadImage(avatar, student.getAvatarUrl(), R.drawable.ic_default_avatar);
        name.setText(student.getName());

        TextView practiceName = (TextView) rootView.findViewById(R.id.practice_name);

        // The practice title is prefixed with the quiz-set or catalogue name. Without that name,
        // the picture-book title is used when one was loaded, otherwise the title appears alone.
        if (TextUtils.isEmpty(getCatalogueOrQuizSetName())) {
            if (picturebook != null) {
                practiceName.setText(String.format("%s/%s", picturebook.getTitle(), practice.title));
            } else {
                practiceName.setText(practice.title);
            }
        } else {
            practiceName.setText(String.format("%s/%s", getCatalogueOrQuizSetName(), practice.title));
        }

        TextView totalCoinsText = (TextView) rootView.findViewById(R.id.got_coins);
        totalCoinsText.setTypeface(typeface);
        totalCoinsText.setText("+" + totalCoins);

        // Star holders are hidden from the top down: 2 stars hides the third, and 1 or 0 stars
        // hides the second and third.
        if (stars < 3) {
            rootView.findViewById(R.id.star_holder_3).setVisibility(View.INVISIBLE);
        }
        if (stars < 2) {
            rootView.findViewById(R.id.star_holder_2).setVisibility(View.INVISIBLE);
        }

        loadShareResults();
        // With no earlier results, one summary shows this game's score and time. Otherwise that
        // summary is hidden and one row is added for each earlier game plus this one.
        if (ListUtils.count(shareResults) == 0) {
            View summaryView = rootView.findViewById(R.id.practice_summary);
            TextView practiceCountText = (TextView) summaryView.findViewById(R.id.practice_quantity);
            TextView practiceTimeText = (TextView) summaryView.findViewById(R.id.practice_type_quantity);
            practiceCountText.setTypeface(typeface);
            practiceTimeText.setTypeface(typeface);
            practiceCountText.setText("+" + score);
            practiceTimeText.setText("+" + TimeFormatter.formatSecondsShort(usedTime));

            TextView category = (TextView) summaryView.findViewById(R.id.practice_category);
            TextView typeCategory = (TextView) summaryView.findViewById(R.id.practice_type_category);
            category.setText(getPracticeCategoryName());
            typeCategory.setText(getPracticeTypeLabel());
        } else {
            rootView.findViewById(R.id.practice_summary).setVisibility(View.GONE);
            LinearLayout multipleSummaryView = (LinearLayout) rootView.findViewById(R.id.multiple_practice_summary);
            multipleSummaryView.setVisibility(View.VISIBLE);

            // On a copy, so that goNext still appends the current practice only once.
            List<PracticeItem> items = new ArrayList<>(shareResults);
            items.add(new PracticeItem(practice.key, score, usedTime));
            for (PracticeItem item : items) {
                View summaryView = getLayoutInflater().inflate(R.layout.share_result_item, multipleSummaryView, false);
                bindPracticeSummary(summaryView, item);
                multipleSummaryView.addView(summaryView);
            }
        }
        return rootView;
    }

    /**
     * Fills one share row from a PracticeItem, showing its title, icon, quantity, duration and
     * labels.
     */
    private void bindPracticeSummary(View summaryView, PracticeItem item) {
        PracticeType practice = item.getPracticeType();
        TextView practiceName = (TextView) summaryView.findViewById(R.id.practice_name);
        practiceName.setText(practice.title);

        ImageView practiceIcon = (ImageView) summaryView.findViewById(R.id.practice_icon);
        practiceIcon.setImageResource(practice.iconRes);

        TextView practiceCount = (TextView) summaryView.findViewById(R.id.practice_quantity);
        TextView practiceDuration = (TextView) summaryView.findViewById(R.id.practice_type_quantity);
        practiceCount.setTypeface(typeface);
        practiceDuration.setTypeface(typeface);
        practiceCount.setText("+" + item.getQuantity());
        practiceDuration.setText("+" + item.getDurationText());

        TextView kindText = (TextView) summaryView.findViewById(R.id.practice_category);
        TextView skillText = (TextView) summaryView.findViewById(R.id.practice_type_category);
        kindText.setText(item.getKindLabel());
        skillText.setText(item.getSkillLabel());
    }

    /**
     * Uses the quiz set's name when quizSetId is non-zero, otherwise the catalogue's name.
     */
    private String getCatalogueOrQuizSetName() {
        return quizSetId != 0 ? quizSet.getName() : catalogue.getName();
    }

    /**
     * The key is checked against the categories in order, and the first match returns its fixed
     * label. If none match, the result is empty and the summary shows no category.
     */
    private String getPracticeCategoryName() {
        String key = practice.key;
        if (PracticeManager.isListenType(key)) {
            return "单词";
        } else if (PracticeManager.isSentenceType(key)) {
            return "句子";
        } else if (PracticeManager.isFindSomethingType(key)) {
            return "场景";
        } else if (PracticeManager.isParagraphType(key)) {
            return "语篇";
        }

        return "";
    }

    /**
     * Chooses the label from the practice's skill icon resource; any other icon gives an empty
     * label.
     */
    private String getPracticeTypeLabel() {
        switch (practice.skillIconRes) {
            case R.drawable.ic_listen:
                return "听力";
            case R.drawable.ic_read:
                return "认读";
            case R.drawable.ic_speak:
                return "发音";
            case R.drawable.ic_write:
                return "拼写";
            default:
                return "";
        }
    }

    private PracticeManager practiceManager;

    /**
     * Parses the shareResults extra at most once and keeps the list in the field. When the extra
     * is missing, an empty list is used, so callers never see null.
     */
    private void loadShareResults() {
        if (shareResults == null) {
            String resultJson = getIntent().getStringExtra("shareResults");
            if (resultJson != null) {
                JsonModel json = new JsonModel(JSONObject.parseObject(resultJson));
                shareResults = json.getList(PracticeItem.class, "shareResults");
            } else {
                shareResults = new ArrayList<PracticeItem>();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Request code used when starting the next practice and checked in onActivityResult.
     */
    public static final int REQ_NEXT_PRACTICE = 100;
}
