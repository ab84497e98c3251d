/*
 * ImageView that can outline one rectangle over its image in a blue stroke. setHighlightRect
 * stores the rectangle and turns the outline on; clearHighlight turns it off. Both trigger a
 * redraw, and onDraw paints the outline after the image so it sits on top.
 */
package com.privoza.client.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FindSomethingView extends ImageView {

    private boolean highlighted;
    private Rect highlightRect;
    private Paint paint;

    public FindSomethingView(Context context) {
        super(context);
        initPaint();
    }

    public FindSomethingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public FindSomethingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FindSomethingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void clearHighlight() {
        highlighted = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (highlighted) {
            // highlighted is only set true together with a rectangle, so highlightRect has been
            // assigned here.
            canvas.drawRect(highlightRect, paint);
        }
    }

    /**
     * The rectangle is in this view's coordinates and is kept by reference, so later changes to it
     * show on the next redraw.
     */
    public void setHighlightRect(Rect r) {
        highlightRect = r;
        highlighted = true;
        invalidate();
    }
}
