/*
 * Runs a pairing game in which the player taps a word's text and a picture that belong together.
 * Each page of pagingWords holds word texts and picture cards, which are shuffled together into a
 * grid of square cells. startTest measures the grid to size the cells and then calls startAt,
 * which advances roundIndex to the next page and drops that page's cells in from above. The click
 * handler keeps one shared selectedView: the first tap highlights a cell, and a second tap either
 * clears a matching pair or moves the highlight. A pair that leaves the grid empty, or a page with
 * no words, starts the next page, and after the last page the grade is submitted.
 */
package com.privoza.client.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Word;
import com.privoza.client.model.WordCard;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.LoadingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectTextAndPicActivity extends BaseTestActivity {
    /**
     * Side length in pixels of every square cell, fixed in startTest before the first startAt.
     */
    private int cellSize;

    private List<WordCard> imageWords = new ArrayList<>();
    private List<Word> textWords = new ArrayList<>();
    private List<JsonModel> roundItems = new ArrayList<>();

    private RelativeLayout gridLayout;
    private Chronometer timer;

    /**
     * Starts at -1 so that the first startAt call shows page 0.
     */
    private int roundIndex = -1;

    /**
     * The highlighted cell waiting for its partner, or null before the first tap.
     */
    private View selectedView;
    /**
     * One entry per round, each holding a "words" list and an "images" list.
     */
    private List<JsonModel> pagingWords;

    @Override
    protected void loadTestWords(JsonModel paper) {
        pagingWords = paper.getModelList("pagingTestWords");
    }

    @Override
    protected void preloadWordImages(Word word) {
        preloadImage(word.getImage());
    }

    @Override
    protected String getPracticeType() {
        return "pic2txt";
    }

    /**
     * Lasts 300ms, the same delay after which a matched pair is removed from the grid.
     */
    private void fadeOut(View view) {
        view.animate().alpha(0).setDuration(300);
    }

    /**
     * Acts only when itemPosition is at or past the page's word count, so a call with 0 means a
     * page without words: all cells fade from 200ms on, and the next page starts at 800ms.
     */
    protected void getCoinDrawable(final int itemPosition) {
        if (itemPosition >= ListUtils.size(textWords)) {
            gridLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < gridLayout.getChildCount(); ++i) {
                        View view = gridLayout.getChildAt(i);
                        view.animate().alpha(0);
                    }
                }
            }, 200);
            gridLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAt(-1);
                }
            }, 500 + 300);
        }
    }

    @Override
    protected int getDefaultGrade(boolean needScore) {
        return 1;
    }

    private void flyToTarget(View view, int pos) {
        Rect frame = new Rect();
        Point p = new Point();
        view.getGlobalVisibleRect(frame, p);

        // Cells are placed by translation, so the reward starts at the cell's grid offset plus
        // 120dp downward, with the grade as the amount.
        showCoinReward((int)view.getTranslationX(), (int)view.getTranslationY() + DisplayUtils.dpToPx(this, 120), grade, pos);
    }
    @Override
    protected void startAt(int position) {
        roundIndex++;
        // Once every page has been used, the grade is submitted instead of building another grid.
        if (ListUtils.size(pagingWords) - roundIndex <= 0) {
            submitGrade();
            return;
        }

        JsonModel e = pagingWords.get(roundIndex);
        textWords = e.getList(Word.class, "words");
        imageWords = e.getList(WordCard.class, "images");

        roundItems.clear();
        roundItems.addAll(textWords);
        roundItems.addAll(imageWords);
        gridLayout.removeAllViews();

        progressBar.setProgress(progressBar.getProgress() + 1);

        Collections.shuffle(roundItems);

        // lay out up to 12 cells in 3 columns, dropping each row in from above
        for (int i = 0; i < 12; ++i) {
            if (i >= ListUtils.size(roundItems)) {
                break;
            }

            final View child = createGridCell(roundItems.get(i));
            gridLayout.addView(child, cellSize, cellSize);
            // The column is i % 3 and the row is i / 3; each cell starts one cell above the grid
            // and falls to its row, lower rows first: row 2 moves at once, row 1 after 100ms, and
            // row 0 after 200ms.
            child.setTranslationX((i % 3) * cellSize);
            final int j = i / 3;
            child.setTranslationY(-cellSize);
            child.postDelayed(new Runnable() {
                @Override
                public void run() {
                    child.animate().translationY(j * cellSize).setInterpolator(new AccelerateInterpolator());
                }
            }, 100 * (3 - j - 1));
        }

        // After one second, getCoinDrawable(0) checks whether the page had no words at all.
        progressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                getCoinDrawable(0);
            }
        }, 1000);


        hideLoading();
    }


    private View createGridCell(final JsonModel data) {
        View view;
        if (data instanceof WordCard) {
            view = getLayoutInflater().inflate(R.layout.grid_item_pic, null);
            ImageView pic = (ImageView) view.findViewById(R.id.word_pic);
            WordCard wordCard = (WordCard) data;
            ListUtils.loadImage(pic, wordCard.getImage());
        }
        else {
            view = getLayoutInflater().inflate(R.layout.grid_item_text, null);
            TextView text = (TextView) view.findViewById(R.id.word_name);
            Word word = (Word) data;
            text.setText(word.getName());
        }
        view.setTag(data);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Tapping the already highlighted cell changes nothing.
                if (v == selectedView) {
                    return;
                }
                if (selectedView == null) {
                    selectedView = v;
                    // Text cells are told apart by having no word_pic child; they show selection
                    // by background, while picture cells show their word_sel overlay.
                    if (selectedView.findViewById(R.id.word_pic) == null) {
                        selectedView.findViewById(R.id.word_name).setBackgroundResource(R.drawable.bg_grid_item_text_sel);
                    }
                    else {
                        selectedView.findViewById(R.id.word_sel).setVisibility(View.VISIBLE);
                    }
                    return;
                }

                final View view1 = selectedView;
                JsonModel data1 = (JsonModel)view1.getTag();
                JsonModel data2 = (JsonModel)v.getTag();

                // Either tap may be the picture or the text, so each is looked for in both tags;
                // two texts or two pictures leave one side null and fall to the mismatch path.
                WordCard pic = null;
                if (data1 instanceof WordCard) {
                    pic = (WordCard)data1;
                }
                if (pic == null) {
                    if (data2 instanceof WordCard) {
                        pic = (WordCard)data2;
                    }
                }

                Word word = null;
                if (data1 instanceof Word) {
                    word = (Word)data1;
                }
                if (word == null) {
                    if (data2 instanceof Word) {
                        word = (Word)data2;
                    }
                }

                // A pair counts only when the picture card lists the word's id.
                if (pic != null && word != null && pic.containsWordId(word.getId())) {
                    answerLog.append(word.getId()).append(",");
                    correctWords.append(word.getId()).append(",");

                    practiceData.saveWordOutcome(word, true, getPracticeType(), grade);
                    playAudioOnly(word.getAudio());

                    fadeOut(view1);
                    fadeOut(v);

                    // Removal waits 300ms for both fades to finish; if the grid is then empty, the
                    // next page starts.
                    gridLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gridLayout.removeView(view1);
                            gridLayout.removeView(v);

                            flyToTarget(v, 3);

                            if (gridLayout.getChildCount() == 0) {
                                startAt(-1);
                            }
                        }
                    }, 300);
                }
                else {
                    // On a mismatch, the old cell loses its highlight and the new tap becomes the
                    // selection, so the player never has to deselect first.
                    boolean preIsText = selectedView.findViewById(R.id.word_pic) == null;
                    if (preIsText) {
                        selectedView.findViewById(R.id.word_name).setBackgroundResource(R.drawable.bg_grid_item_text);
                    }
                    else {
                        selectedView.findViewById(R.id.word_sel).setVisibility(View.GONE);
                    }

                    selectedView = v;

                    preIsText = selectedView.findViewById(R.id.word_pic) == null;
                    if (preIsText) {
                        selectedView.findViewById(R.id.word_name).setBackgroundResource(R.drawable.bg_grid_item_text_sel);
                    }
                    else {
                        selectedView.findViewById(R.id.word_sel).setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        return view;
    }

    @Override
    protected void startTest() {
        showLoading();

        timer = (Chronometer) findViewById(R.id.timer);
        gridLayout = (RelativeLayout) findViewById(R.id.grid_view);
        gridLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                int w = gridLayout.getMeasuredWidth();
                int h = gridLayout.getMeasuredHeight();

                // Used as the cell size when the grid is still unmeasured after the 300ms wait.
                int pixelOf1mm = DisplayUtils.dpToPx(activity, 120);

                if (w == 0 || h == 0) {
                    cellSize = pixelOf1mm;
                }
                else {
                    // square cells for a 3 x 4 grid, centered by padding
                    cellSize = Math.min(w / 3, h  / 4);
                    // A 900x1000 grid gives min(300, 250) = 250, so the horizontal padding is
                    // (900-750)/2 = 75 and the vertical padding is 0.
                    int px = (w - cellSize * 3) / 2;
                    int py = (h - cellSize * 4) / 2;
                    gridLayout.setPadding(px, py, px, py);
                }

                startAt(0);
                timer.start();
            }
        }, 300);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // One progress step per page; startAt adds a step each round.
        progressBar.setMax(ListUtils.size(pagingWords));
    }

    @Override
    protected void checkAllLoaded() {
        // The image counts restart before every image of every page is requested again.
        imageTotal = 0;
        loadedImageCount = 0;

        // Every page's word audio is downloaded and every picture card's image preloaded up front,
        // rather than round by round.
        for (JsonModel model : pagingWords) {
            List<Word> wordList = model.getList(Word.class, "words");
            for (Word word : wordList) {
                String audio = word.getString("audio");
                if (audio != null) {
                    downloadAudio(audio);
                }
            }

            List<WordCard> pics = model.getList(WordCard.class, "images");
            for (WordCard pic : pics) {
                preloadImage(pic.getImage());
            }
        }

        // When the audio counts already agree, audio is marked ready, and if images are ready too,
        // the loading dialog closes and the test starts; the loading text is refreshed either way.
        if (audioTotal == loadedAudioCount) {
            audioReady = true;

            if (imagesReady){
                loadingDialog2.dismiss();
                startTest();
            }
        }

        updateLoadingText();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connect_text_and_pic;
    }
}
