/*
 * Base for picture quiz screens that show one to four pictures per question above the char and
 * option containers. startTest looks up the shared views. After a 300 ms delay it measures the
 * picture area, adds four half-height cells and one full-height cell, then starts at the
 * "start_from" index from the intent. Each question uses resetViews to clear the previous one and
 * showPictures to place its images by translating cells. onDelayedTick clears waiting and retrying
 * and moves on to the next step.
 */
package com.privoza.client.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.privoza.client.R;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;

import java.util.List;
import java.util.Stack;

public abstract class PicQuizActivity extends BaseTestActivity {
    protected RelativeLayout picContainer;
    /**
     * medalIcon is the picture in the second cell, secondIcon in the third and thirdIcon in the
     * fourth. singleIcon fills the whole area.
     */
    protected ImageView firstIcon, secondIcon, thirdIcon, medalIcon, singleIcon;

    protected LinearLayout charContainer, optionContainer;
    protected ViewGroup firstGridItem;
    protected ViewGroup secondGridItem;
    protected ViewGroup thirdGridItem;
    protected ViewGroup fourthGridItem;

    protected int currentStep;
    protected boolean waiting;
    /** True while the current question is being tried again; cleared when the next one starts. */
    protected boolean retrying;
    /**
     * Side of one grid cell in pixels: half the measured height of the picture area.
     */
    protected int halfHeight;
    protected View rightIcon, deleteButton, correctHint;
    protected int contentWidth;
    protected Stack<View> viewStack = new Stack<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests the ids of the three sound effects at creation, before their first use in a
        // question.
        SoundEffectPlayer.getSoundId("action_feedback_failure.mp3");
        SoundEffectPlayer.getSoundId("action_feedback_success.mp3");
        SoundEffectPlayer.getSoundId("action_tap.mp3");
    }

    @Override
    protected void startTest() {
        deleteButton = findViewById(R.id.btn_delete);
        rightIcon = findViewById(R.id.ic_right);
        correctHint = findViewById(R.id.correct_hint);
        charContainer = (LinearLayout) findViewById(R.id.char_container);
        optionContainer = (LinearLayout) findViewById(R.id.option_container);

        WindowManager wm = getWindowManager();
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        // Screen width less 20dp. For example, 1080 px minus 60 px gives 1020 when 20dp is 60 px.
        contentWidth = point.x - DisplayUtils.dpToPx(this, 20);

        picContainer = (RelativeLayout) findViewById(R.id.pic_container);
        // The delay lets layout finish first. Read earlier, the measured height could still be 0,
        // and every cell would be sized 0.
        picContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                int _height = picContainer.getMeasuredHeight();
                halfHeight = _height / 2;

                firstGridItem = (ViewGroup)getLayoutInflater().inflate(R.layout.grid_item_pic, null);
                firstIcon = (ImageView) firstGridItem.findViewById(R.id.word_pic);
                // Cells are added with no position rules, so each starts at the container's
                // top-left corner and showPictures moves it by translation. For example, an 800 px
                // height gives 400 by 400 cells and an 800 by 800 single cell.
                picContainer.addView(firstGridItem, halfHeight, halfHeight);

                secondGridItem = (ViewGroup)getLayoutInflater().inflate(R.layout.grid_item_pic, null);
                medalIcon = (ImageView) secondGridItem.findViewById(R.id.word_pic);
                picContainer.addView(secondGridItem, halfHeight, halfHeight);

                thirdGridItem = (ViewGroup)getLayoutInflater().inflate(R.layout.grid_item_pic, null);
                secondIcon = (ImageView) thirdGridItem.findViewById(R.id.word_pic);
                picContainer.addView(thirdGridItem, halfHeight, halfHeight);

                fourthGridItem = (ViewGroup)getLayoutInflater().inflate(R.layout.grid_item_pic, null);
                thirdIcon = (ImageView) fourthGridItem.findViewById(R.id.word_pic);
                picContainer.addView(fourthGridItem, halfHeight, halfHeight);

                View singleItem = getLayoutInflater().inflate(R.layout.grid_item_pic, null);
                singleIcon = (ImageView) singleItem.findViewById(R.id.word_pic);
                picContainer.addView(singleItem, _height, _height);

                int startId = getIntent().getIntExtra("start_from", 0);
                startAt(startId);
            }
        }, 300);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    @Override
    protected void onDelayedTick() {
        waiting = false;
        retrying = false;
        startAt(currentStep + 1);
    }

    protected void resetViews() {
        charContainer.removeAllViews();
        optionContainer.removeAllViews();
        viewStack.clear();
        rightIcon.setVisibility(View.INVISIBLE);
        correctHint.setVisibility(View.INVISIBLE);
        deleteButton.setEnabled(true);

        // Images are cleared as well as hidden, so a picture from the previous question does not
        // show while the next one loads.
        firstIcon.setImageResource(0);
        medalIcon.setImageResource(0);
        secondIcon.setImageResource(0);
        thirdIcon.setImageResource(0);

        firstIcon.setVisibility(View.GONE);
        medalIcon.setVisibility(View.GONE);
        secondIcon.setVisibility(View.GONE);
        thirdIcon.setVisibility(View.GONE);
        singleIcon.setVisibility(View.GONE);
    }

    protected void showRightIconAt(int x, int y) {
        Rect target = new Rect();
        Point offset = new Point();
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.getGlobalVisibleRect(target, offset);

        // offset from the check mark's on-screen position
        int centerX = target.left - DisplayUtils.dpToPx(this, 19);
        // target holds the icon's top-left corner on screen, so the point sits 19dp left of and
        // 32dp above that corner. For example, that is 57 px and 96 px when a dp is 3 px.
        int centerY = target.top - DisplayUtils.dpToPx(this, 32);

        showCoinReward(centerX, centerY, x, y);
    }

    protected void showPictures(List<String> urls) {
        int picCount = ListUtils.size(urls);
        int h = halfHeight;

        // A single picture uses the full-size cell instead of the grid.
        if (picCount <= 1) {
            ListUtils.loadImage(singleIcon, urls.get(0), 0);
            singleIcon.setVisibility(View.VISIBLE);
        } else if (picCount == 2) {
            firstIcon.setVisibility(View.VISIBLE);
            medalIcon.setVisibility(View.VISIBLE);
            ListUtils.loadImage(firstIcon, urls.get(0), 0);
            ListUtils.loadImage(medalIcon, urls.get(1), 0);

            // With h at 400, both cells drop 200 px into the vertical middle of the 800 px area,
            // and the second sits 400 px to the right.
            firstGridItem.setTranslationY(h / 2);
            secondGridItem.setTranslationY(h / 2);
            secondGridItem.setTranslationX(h);
        } else if (picCount == 3) {
            firstIcon.setVisibility(View.VISIBLE);
            medalIcon.setVisibility(View.VISIBLE);
            secondIcon.setVisibility(View.VISIBLE);

            ListUtils.loadImage(firstIcon, urls.get(0), 0);
            ListUtils.loadImage(medalIcon, urls.get(1), 0);
            ListUtils.loadImage(secondIcon, urls.get(2), 0);

            // Translations are set again because the cells keep those from the previous question,
            // and resetViews does not clear them.
            firstGridItem.setTranslationY(0);
            secondGridItem.setTranslationY(0);
            secondGridItem.setTranslationX(h);

            // The third picture is centred under the top two: x 200 and y 400 when h is 400.
            thirdGridItem.setTranslationX(h / 2);
            thirdGridItem.setTranslationY(h);
        } else if (picCount >= 4) {
            firstIcon.setVisibility(View.VISIBLE);
            medalIcon.setVisibility(View.VISIBLE);
            secondIcon.setVisibility(View.VISIBLE);
            thirdIcon.setVisibility(View.VISIBLE);

            ListUtils.loadImage(firstIcon, urls.get(0), 0);
            ListUtils.loadImage(medalIcon, urls.get(1), 0);
            ListUtils.loadImage(secondIcon, urls.get(2), 0);
            ListUtils.loadImage(thirdIcon, urls.get(3), 0);

            firstGridItem.setTranslationY(0);
            secondGridItem.setTranslationY(0);
            secondGridItem.setTranslationX(h);
            thirdGridItem.setTranslationX(0);
            thirdGridItem.setTranslationY(h);
            fourthGridItem.setTranslationX(h);
            fourthGridItem.setTranslationY(h);
        }
    }
}
