/*
 * Custom RelativeLayout for one word option that binds a word's name and picture and toggles its
 * labels, check mark, hint and a disable overlay. The child views are found in onFinishInflate, so
 * the other methods need the layout to be inflated before they are called.
 */
package com.privoza.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.Word;
import com.privoza.client.util.ListUtils;

public class LearnWordOption extends RelativeLayout {
    private Word wordData;
    private TextView nameView; // 单词名字
    private ImageView picView; // 图片
    private View audioIcon; // 音频图标
    private View checkIcon; // 正确勾选
    private View hintView; // 错误提示
    private View disableView; // 禁用时的遮罩

    public LearnWordOption(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Leaves the option disabled with its overlay shown but still clickable, and with the labels,
     * check mark and hint hidden.
     */
    public void resetState(){
        hideAll();
        hintView.setVisibility(View.INVISIBLE);
        setEnabled(false); // 显示禁用遮罩
        setClickable(true); // 仍可接收点击
    }

    public void bind(Word word) {
        wordData = word;
        nameView.setText(word.getName());
        ListUtils.loadImage(picView, word.getImage());
    }

    /**
     * 显示答案
     */
    public void revealLabels(){
        nameView.setVisibility(View.VISIBLE);
        audioIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The disable overlay is not touched here; setEnabled controls it.
     */
    public void hideAll() {
        nameView.setVisibility(View.INVISIBLE);
        audioIcon.setVisibility(View.INVISIBLE);
        checkIcon.setVisibility(View.INVISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nameView = (TextView) findViewById(R.id.word_name);
        picView = (ImageView) findViewById(R.id.word_pic);
        disableView = findViewById(R.id.disable_view);
        audioIcon = findViewById(R.id.word_audio);
        hintView = findViewById(R.id.right_hint);
        checkIcon = findViewById(R.id.ic_right);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        // The overlay is visible exactly when the option is disabled.
        disableView.setVisibility(isEnabled ? View.INVISIBLE : View.VISIBLE);
    }
}
