/*
 * Draws a row or column of dashes whose gap, dash length, stroke width, color and orientation come
 * from XML attributes. onMeasure records the padded-in width and height and sizes the view to one
 * stroke thick. onDraw picks the color for the current drawable state and repeats one dash along
 * the recorded length.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.privoza.client.R;

public class DashView extends View {

    /** Values of the orientation attribute. */
    private static final class Orientation {
        /**
         * Matches the integer values of the dv_e_orientation attribute; any other value is drawn
         * horizontally.
         */
        static final int HORIZONTAL = 0;
        static final int VERTICAL = 1;
    }

    private Paint paint;
    private int orientation;
    private float strokeWidth;
    private ColorStateList colorStateList;
    private float dashLength;
    private float gapLength;
    private int measuredWidth;
    private int measuredHeight;

    public DashView(Context context) {
        this(context, null);
    }
    public DashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The defaults are in pixels.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DashView);
        // getDimension returns pixels, so attribute values in dp or sp are converted before use.
        gapLength = a.getDimension(R.styleable.DashView_dv_a_gap, 100f);
        strokeWidth = a.getDimension(R.styleable.DashView_dv_c_stroke, 10f);
        dashLength = a.getDimension(R.styleable.DashView_dv_b_dash, 100f);
        colorStateList = a.getColorStateList(R.styleable.DashView_dv_d_color);
        orientation = a.getInteger(R.styleable.DashView_dv_e_orientation, Orientation.HORIZONTAL);
        paint.setStrokeWidth(strokeWidth);
        a.recycle();
    }

    /**
     * Shifting by half the stroke centers the line inside a view that is one stroke tall. Dashes
     * start while x is at most the width, so the last may overrun: width 350 with dash 100 and gap
     * 100 draws at 0 and 200, then stops at 400.
     */
    public void drawHorizontalDashes(Canvas canvas) {
        canvas.save();
        float[] pts = new float[4];
        pts[0] = 0;
        pts[1] = 0;
        pts[2] = dashLength;
        pts[3] = 0;
        float x = 0f;
        canvas.translate(0f, strokeWidth/2);
        while (x <= measuredWidth) {
            canvas.drawLines(pts, paint);
            x = x + dashLength + gapLength;
            canvas.translate(dashLength + gapLength, 0f);
        }
        canvas.restore();
    }
    public void drawVerticalDashes(Canvas canvas) {
        canvas.save();
        float[] pts = new float[4];
        pts[0] = 0;
        pts[1] = 0;
        pts[2] = 0;
        pts[3] = dashLength;
        float y = 0f;
        // Half the stroke shifts the line into the middle of a view one stroke wide.
        canvas.translate(strokeWidth/2, 0f);
        while (y <= measuredHeight) {
            canvas.drawLines(pts, paint);
            y = y + dashLength + gapLength;
            canvas.translate(0f, dashLength + gapLength);
        }
        canvas.restore();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a color attribute, or for a state with no match, the fixed fallback color is
        // used.
        int color = colorStateList != null
                ? colorStateList.getColorForState(getDrawableState(), 0x9e9e9e) : 0x9e9e9e;
        paint.setColor(color);

        switch (orientation) {
            case Orientation.VERTICAL:
                drawVerticalDashes(canvas);
                break;
            default:
                drawHorizontalDashes(canvas);
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These lengths bound the dash loops; they come from the spec size, whatever its mode.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        if (orientation == Orientation.HORIZONTAL) {
            // The stroke width is truncated to whole pixels for the thickness.
            setMeasuredDimension(measuredWidth, (int) strokeWidth);
        } else {
            // vertical
            setMeasuredDimension((int) strokeWidth, measuredHeight);
        }
    }
}
