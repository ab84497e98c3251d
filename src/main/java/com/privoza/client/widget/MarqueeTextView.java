/*
 * TextSwitcher that cycles through a list of strings with fade animations. start resets the index,
 * rebuilds the child TextViews through makeView and posts the first tick to the handler. Each tick
 * shows the next string and reschedules itself after itemDuration. stop posts a message that
 * cancels pending ticks. Color and size setters only affect views made at the next start.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class MarqueeTextView extends TextSwitcher implements ViewSwitcher.ViewFactory{
    private Context context;
    private int textColor;
    private int textSizeUnit;
    private float textSize;
    private long itemDuration;
    private List<String> texts;
    private int textIndex;
    /**
     * Message 0 shows texts[textIndex % count] and posts itself again: with 3 texts, an index of 4
     * shows texts[1]. It keeps rescheduling even when the list is empty. Message 1 removes pending
     * ticks.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    int count = ListUtils.size(texts);
                    if (count > 0) {
                        setText(texts.get(textIndex % count));
                        textIndex ++;
                    }
                    handler.sendEmptyMessageDelayed(0,itemDuration);
                    break;
                case 1:
                    handler.removeMessages(0);
                    break;
            }
        };
    };

    public MarqueeTextView(Context context) {
        super(context);
        this.context = context;
        initDefaults();
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initDefaults();
    }

    /**
     * Black text, 12 dip and one second per item unless the setters change them.
     */
    private void initDefaults() {
        textColor = 0xFF000000;
        textSizeUnit = TypedValue.COMPLEX_UNIT_DIP;
        textSize = 12;
        texts = new ArrayList<>();
        itemDuration = 1000;
        setAnimations();
    }

    public void setAnimations() {
        Animation fi = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        Animation fo = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        setInAnimation(fi);
        setOutAnimation(fo);
    }

    /**
     * Takes effect only when makeView next builds views, which start does.
     */
    public void setTextSizeAndUnit(int unit, float size) {
        textSizeUnit = unit;
        textSize = size;
    }

    /**
     * Overrides the TextView-style call so that it stores the size for new views instead of
     * applying it.
     */
    public void setTextSize(int unit, float size) { setTextSizeAndUnit(unit, size); }

    public void setItemTextSize(int unit, float size) { setTextSizeAndUnit(unit, size); }


    /**
     * start marquee text view
     */
    public void start() {
        // Existing children are removed so that setFactory can create fresh views with the current
        // color and size.
        removeAllViews();
        setFactory(this);
        textIndex = 0;
        handler.sendEmptyMessage(0);
    }

    public void stop() {
        // Cancelling through a message means it runs after ticks already waiting in the queue.
        handler.sendEmptyMessage(1);
    }

    public void resume() { start(); }

    public void startMarquee() { start(); }

    public void pause() { stop(); }

    public void stopMarquee() { stop(); }

    @Override
    public View makeView() {
        TextView t = new TextView(context);
        t.setGravity(Gravity.CENTER);
        t.setMaxLines(1);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setTextColor(textColor);
        t.setTextSize(textSizeUnit, textSize);
        return t;
    }

    public void setItemPresentDuration(long itemDuration) {
            this.itemDuration = itemDuration;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * The contents are copied, so later changes to the caller's list do not affect the cycle.
     */
    public void setTextList(List<String> textList) {
        texts.clear();
        texts.addAll(textList);
    }
}
