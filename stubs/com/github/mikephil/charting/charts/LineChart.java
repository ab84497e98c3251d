// Stand-in for MPAndroidChart 2.2's LineChart: a plain View that draws the lines it is given
// (one polyline with dots per data set, from the left axis minimum up to the largest value) and
// the x labels under them. animateX shows it at once.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Like the other setters down to setPinchZoom, this ignores its argument, whereas the library
     * applies each one to drawing or touch handling.
     */
    public void setDrawBorders(boolean enabled) {
    }

    public void setDescription(String description) {
    }

    public void setNoDataTextDescription(String text) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setGridBackgroundColor(int color) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setMaxVisibleValueCount(int count) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Redraws at once with no animation, while the library animates the x axis over
     * durationMillis.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn, while the library shows its no-data text.
        if (data == null || data.xVals == null || data.xVals.isEmpty()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float textSize = xAxis.textSize * density;
        float pad = 12 * density;
        float left = getPaddingLeft() + pad;
        float right = getWidth() - getPaddingRight() - pad;
        float top = getPaddingTop() + pad;
        float bottom = getHeight() - getPaddingBottom() - textSize - pad;
        int n = data.xVals.size();
        float step = n > 1 ? (right - left) / (n - 1) : 0;

        // Unlike the library, the range ignores the right axis and any axis maximum, and no y
        // labels, grid, legend or description are drawn.
        float min = Float.isNaN(axisLeft.mAxisMinimum) ? Float.MAX_VALUE : axisLeft.mAxisMinimum;
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : data.dataSets) {
            for (Entry e : ((LineDataSet) set).entries) {
                min = Math.min(min, e.val);
                max = Math.max(max, e.val);
            }
        }
        if (max <= min) {
            max = min + 1;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(xAxis.textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            canvas.drawText(data.xVals.get(i), n > 1 ? left + i * step : (left + right) / 2,
                    getHeight() - getPaddingBottom() - pad / 2, paint);
        }

        for (ILineDataSet s : data.dataSets) {
            LineDataSet set = (LineDataSet) s;
            float prevX = 0, prevY = 0;
            for (int i = 0; i < set.entries.size(); i++) {
                Entry e = set.entries.get(i);
                float x = n > 1 ? left + e.xIndex * step : (left + right) / 2;
                float y = bottom - (e.val - min) / (max - min) * (bottom - top);
                if (i > 0) {
                    paint.setColor(set.color);
                    paint.setStrokeWidth(set.lineWidth * density);
                    canvas.drawLine(prevX, prevY, x, y, paint);
                }
                prevX = x;
                prevY = y;
            }
            for (Entry e : set.entries) {
                float x = n > 1 ? left + e.xIndex * step : (left + right) / 2;
                float y = bottom - (e.val - min) / (max - min) * (bottom - top);
                paint.setColor(set.color);
                canvas.drawCircle(x, y, set.circleRadius * density, paint);
            }
        }
    }
}
