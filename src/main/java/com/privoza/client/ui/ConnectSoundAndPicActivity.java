/*
 * Runs a listening game: the learner hears a word and taps the picture cards that match it, page
 * by page. BaseTestActivity calls loadTestWords to keep the pages and checkAllLoaded to preload
 * audio and card images. It then calls startTest, which sizes the square cells once the layout is
 * measured and calls startAt. startAt places one page's cards by translation inside a
 * RelativeLayout. showWord then walks the page's words, skipping any that have no card. A correct
 * tap fades the card, and when no unanswered card for the word remains the next word follows;
 * after the last word the next page loads, and after the last page the grade is submitted.
 */
package com.privoza.client.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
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

public class ConnectSoundAndPicActivity extends BaseTestActivity {
    /**
     * Pages from "pagingTestWords"; each holds a "words" list and an "images" list of cards.
     */
    private List<JsonModel> testPages;   
    /**
     * Grid shape, replaced in onCreate by the "columnCount" and "rowCount" extras.
     */
    public int columns = 3;
    public int rows = 4;
    private int cellScale = 3;
    /**
     * Side of one square cell in pixels; the card at list index i sits at column i % columns and
     * row i / columns, so with 3 columns index 7 is translated to (itemSize, 2*itemSize).
     */
    private int itemSize;
    private RelativeLayout gridView;
    private List<Word> words = new ArrayList<Word>();
    private List<WordCard> cards = new ArrayList<WordCard>();
    private TextView wordName;
    private View testHint;
    private View wordHint;
    private Word currentWord;
    /**
     * -1 means no page shown yet; startAt increments it before use, so its first call loads page
     * 0.
     */
    private int pageIndex = -1;
    /**
     * Index in words of the word being asked, used to continue with the one after it.
     */
    private int currentIndex;

    /**
     * Reorders the list and animates each view to the cell of its card's new index, so the
     * pictures move instead of being rebuilt.
     */
    private void shuffleCards() {
        Collections.shuffle(cards);
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View cardView = gridView.getChildAt(i);
            WordCard card = (WordCard)cardView.getTag();
            int index = cards.indexOf(card);
            int col = index % columns;
            int row = index / columns;
            cardView.animate()
                .translationX(col*itemSize)
                .translationY(row*itemSize);
        }
    }

    private View createCardView(final WordCard card) {
        // The card tag lets both this handler and shuffleCards map a view back to its card; a
        // second tag under word_answers marks it answered.
        final View view = getLayoutInflater().inflate(R.layout.grid_item_pic, null);
        ListUtils.loadImage((ImageView)view.findViewById(R.id.word_pic), card.getImage());
        view.setTag(card);
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Taps before the first word is asked are ignored.
                if (currentWord == null) {
                    return;
                }
                WordCard card = (WordCard)view.getTag();
                // A wrong tap shows the wrong-answer feedback and reshuffles, with no outcome
                // saved and the same word still active.
                if (card.containsWordId(currentWord.getId())) {
                    view.setTag(R.id.word_answers, true);
                    // The card id is appended, comma-separated, to both logs, and the outcome is
                    // stored under this test's practice type and grade.
                    answerLog.append(card.getId() + ",");
                    correctWords.append(card.getId() + ",");
                    practiceData.saveWordOutcome(currentWord, true, getPracticeType(), grade);
                } else {
                    LoadingHelper.showWrongAnswer();
                    shuffleCards();
                    return;
                }
                // Fading keeps the view in the grid, so it is disabled to block a second tap, and
                // the loop below relies on the answered tag.
                fadeOut(view);
                // another card still unanswered for the same word keeps the word active
                boolean wordHasNext = false;
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    View childView = gridView.getChildAt(i);
                    WordCard childCard = (WordCard)childView.getTag();                    
                    if (childView.getTag(R.id.word_answers) == null
                        && childCard.containsWordId(currentWord.getId())) {
                        wordHasNext = true;
                        break;
                    }
                }
                final boolean hasNextCard = wordHasNext;
                // A 3-coin reward appears 300 ms after the tap; if the word is finished, the next
                // word follows 300 ms later, 600 ms after the tap.
                gridView.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        showRewardAt(view, 3);
                        if (hasNextCard) {
                            return;
                        }
                        gridView.postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                showWord(currentIndex + 1);
                            }
                        }, 300);
                    }
                    
                }, 300);
            }
        });
        return view;
    }

    private void fadeOut(View view) {
        view.animate().alpha(0f).setDuration(300);
        view.setEnabled(false);
    }

    /**
     * The coin is placed from the card's translation in the grid plus 20 dp across and 120 dp
     * down.
     */
    private void showRewardAt(View view, int coin) {
        Rect bounds = new Rect();
        Point point = new Point();
        view.getGlobalVisibleRect(bounds, point);
        showCoinReward(
            (int)view.getTranslationX() + DisplayUtils.dpToPx(this, 20), 
            (int)view.getTranslationY() + DisplayUtils.dpToPx(this, 120), 
            grade, 
            coin);
    }

    /**
     * Checks only the current page's cards; showWord skips words for which this is false.
     */
    private boolean containsWord(Word word) {
        for (WordCard card : cards) {
            if (card.containsWordId(word.getId())) {
                return true;
            }
        }
        return false;
    }
    @Override
    protected int getDefaultGrade(boolean practice) {
        return 1;
    }

    @Override
    protected String getPracticeType() {
        // Recorded with every outcome saved in the click handler.
        return "5pics";
    }

    @Override
    protected void preloadWordImages(Word word) {
        for (Word image : word.getImages()) {
            preloadImage(image.getImage());
        }
    }

    @Override
    protected void loadTestWords(JsonModel json) {
        // Only keeps the pages; the first page is built later by startAt.
        testPages = json.getModelList("pagingTestWords");
    }

    protected void showWord(int index) {
        // An index past the last word ends the page; recursion at the skip below moves past words
        // with no card.
        if (index >= ListUtils.size(words)) {
            // all words of this page are done, fade the grid and go to the next page
            gridView.postDelayed(new Runnable(){
                @Override
                public void run() {
                    for (int i = 0; i < gridView.getChildCount(); i++) {
                        View cardView = gridView.getChildAt(i);
                        cardView.animate().alpha(0f);
                    }
                }
            }, 200);
            gridView.postDelayed(new Runnable(){
                @Override
                public void run() {
                    // startAt advances pageIndex itself, so this argument does not pick the page.
                    startAt(-1);
                }
            }, 800);
        } else {
            Word word = words.get(index);
            if (!containsWord(word)) {
                showWord(index + 1);
                return;
            }
            currentWord = word;
            currentIndex = index;
            wordName.setText(word.getName());
            String audioUrl = word.getString("audio");
            playAudioOnly(audioUrl);
            testHint.setVisibility(View.VISIBLE);
            wordHint.setVisibility(View.VISIBLE);
            // The test hint starts at the word hint's top on screen, 1.5 times larger, slides back
            // to its own place at normal size after 1 s, and the word hint hides at 1.2 s.
            Rect rect = new Rect();
            wordHint.getGlobalVisibleRect(rect);
            testHint.setVisibility(View.VISIBLE);
            testHint.setTranslationY(rect.top);
            testHint.setScaleX(1.5f);
            testHint.setScaleY(1.5f);
            testHint.postDelayed(new Runnable(){
                @Override
                public void run() {
                    testHint.animate()
                        .translationY(0)
                        .scaleX(1f)
                        .scaleY(1f);
                }
            }, 1000);
            testHint.postDelayed(new Runnable(){
                @Override
                public void run() {
                    wordHint.setVisibility(View.INVISIBLE);
                }
            }, 1200);
        }
    }

    @Override
    protected void startAt(int index) {
        pageIndex ++;
        // With 2 pages, the first two calls set pageIndex to 0 and 1 and load those pages; the
        // third makes it 2, the difference is 0, and the grade is submitted.
        if (ListUtils.size(testPages) - pageIndex <= 0) {
            submitGrade();
            return;
        }
        JsonModel page = testPages.get(pageIndex);
        words = page.getList(Word.class, "words");
        cards = page.getList(WordCard.class, "images");
        gridView.removeAllViews();
        // At most columns*rows cards are placed; the loop stops early when the page has fewer.
        for (int i = 0; i < columns * rows; i++) {
            if (i >= ListUtils.size(cards)) {
                break;
            }
            final View view = createCardView(cards.get(i));
            gridView.addView(view, itemSize, itemSize);
            view.setTranslationX((i % columns)*itemSize);
            // Cards start one cell above the grid; with 3 columns row 0 waits 200 ms and row 2
            // none, so lower rows start falling first.
            final int row = i / columns;
            // cards start above the grid and drop into their row
            view.setTranslationY(-itemSize);
            view.postDelayed(new Runnable(){
                @Override
                public void run() {
                    view.animate()
                        .translationY(row*itemSize)
                        .setInterpolator(new AccelerateInterpolator());
                }
            }, (columns - row - 1)*100);
        }
        hideLoading();
        // The first word is asked 1 s after the page is built, after the drop animation has begun.
        progressBar.postDelayed(new Runnable(){
            @Override
            public void run() {
                showWord(0);
            }
        }, 1000);
        // One step per page, matching the maximum set to the page count in startTest.
        progressBar.setProgress(progressBar.getProgress() + 1);
    }

    @Override
    protected int getPracticeQuantity() {
        // Counts pages, not words.
        return ListUtils.size(testPages);
    }

    @Override
    protected void startTest() {
        showLoading();
        wordName = (TextView)findViewById(R.id.word_name);
        testHint = findViewById(R.id.test_hint);
        wordHint = findViewById(R.id.word_hint);
        gridView = (RelativeLayout)findViewById(R.id.grid_view);
        // The size is read after 300 ms because it is 0 before the first layout pass; for a 1080
        // by 1200 grid with 3 columns and 4 rows, itemSize is min(360, 300) = 300, padding left 90
        // and top 0, which centres the cells.
        gridView.postDelayed(new Runnable(){
            @Override
            public void run() {
                int gridWidth = gridView.getMeasuredWidth();
                int gridHeight = gridView.getMeasuredHeight();
                if (gridWidth != 0 && gridHeight != 0) {
                    itemSize = Math.min(gridWidth / columns, gridHeight / rows);
                    int paddingLeft = (gridWidth - itemSize * columns)/2;
                    int paddingTop = (gridHeight - itemSize * rows)/2;
                    gridView.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
                } else {
                    itemSize = DisplayUtils.dpToPx(activity, 120);
                }
                startAt(0);
            }
        }, 300);
        // Runs before the posted block, so the bar and its maximum are ready when startAt updates
        // it.
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        progressBar.setMax(ListUtils.size(testPages));
        // Replays the current word's audio; ignored before the first word.
        findViewById(R.id.play_audio).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (currentWord == null) {
                    return;
                }
                playAudioOnly(currentWord.getString("audio"));
            }
        });
    }

    @Override
    protected void checkAllLoaded() {
        // Resets the counters, then queues word audio where present and card images for all pages,
        // not only the first.
        loadedImageCount = 0;
        imageTotal = 0;
        for (JsonModel json : testPages) {
            List<Word> words = json.getList(Word.class, "words");
            for (Word word : words) {
                String audioUrl = word.getString("audio");
                if (audioUrl != null) {
                    downloadAudio(audioUrl);
                }
            }
            List<WordCard> cards = json.getList(WordCard.class, "images");
            for (WordCard card : cards) {
                preloadImage(card.getImage());
            }
        }
        // The test starts here only if all audio is already counted as loaded and the images are
        // ready too.
        if (audioTotal == loadedAudioCount) {
            audioReady = true;
            if (imagesReady) {
                loadingDialog2.dismiss();
                startTest();
            }
        }
        updateLoadingText();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connect_sound_and_pic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults are 3 columns and 4 rows; 6 or 9 cells give cellScale 2 and any other count 3.
        columns = getIntent().getIntExtra("columnCount", 3);
        rows = getIntent().getIntExtra("rowCount", 4);
        if (columns*rows == 6) {
            cellScale = 2;
        } else if (columns*rows == 9) {
            cellScale = 2;
        } else {
            cellScale = 3;
        }
    }
}
