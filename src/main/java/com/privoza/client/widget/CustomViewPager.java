/*
 * ViewPager whose scrollTo can be switched off, freezing the page offset while scanScrollEnabled
 * is false.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager with scrolling control
 */
public class CustomViewPager extends ViewPager {

    private boolean scanScrollEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calls are dropped rather than queued, so a scroll requested while disabled does not happen
     * after re-enabling.
     */
    @Override
    public void scrollTo(int x, int y) {
        if(scanScrollEnabled){
            super.scrollTo(x, y);
        }
    }

    public void setScanScroll(boolean toggle) {
        this.scanScrollEnabled = toggle;
    }
}
