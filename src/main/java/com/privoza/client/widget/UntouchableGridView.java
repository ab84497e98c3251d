/*
 * Shows a grid that ignores touch: dispatchTouchEvent reports every event as unhandled without
 * passing it on, so items cannot be tapped and the grid cannot be scrolled by touch.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class UntouchableGridView extends GridView {

    public UntouchableGridView(Context context) {
        super(context);
    }

    public UntouchableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UntouchableGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }
}
