/*
 * FrameLayout that hosts a ViewPager as its first child and turns off child clipping so that pages
 * can be drawn outside the pager's bounds. onFinishInflate finds the pager and registers this as
 * its page listener. The container then redraws while pages scroll. Touches anywhere on the
 * container are moved so that each gesture starts at the pager's center and then dispatched to it.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * ViewPager container
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    /**
     * True while the pager's scroll state is not idle; set by onPageScrollStateChanged.
     */
    boolean isScrolling = false;
    private Point center = new Point();
    private Point touchOrigin = new Point();

    public PagerContainer(Context context) {
        super(context);
        setupContainer();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContainer();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContainer();
    }

    private void setupContainer() {
        setClipChildren(false);
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Pages drawn outside the pager need the container itself to redraw during scrolling.
        if (isScrolling) {
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 0 is the idle scroll state
        isScrolling = (state != 0);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            // If there is no child, or it is not a ViewPager, the exception is caught and reported
            // as IllegalStateException.
            viewPager = (ViewPager) getChildAt(0);
            viewPager.setOnPageChangeListener(this);
        } catch (Exception e) {
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stored so that touch offsets can aim at the middle of the container.
        center.x = w / 2;
        center.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x;
        float y;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = ev.getX();
                y = ev.getY();
                touchOrigin.x = (int) x;
                touchOrigin.y = (int) y;
                break;
        }
        // The offset is fixed at ACTION_DOWN: with the center at (300,200) and a down at (50,180),
        // every event of the gesture moves by (250,20), so the pager sees a gesture that starts at
        // its center.
        ev.offsetLocation(center.x - touchOrigin.x, center.y - touchOrigin.y);
        return viewPager.dispatchTouchEvent(ev);
    }
}
