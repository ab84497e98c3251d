// Stand-in for MPAndroidChart 2.2's LineDataSet, members under the obfuscated names the app calls:
// j(int) = setColor (line and dots), b(float) = setLineWidth (dp), c(float) = setCircleRadius (dp);
// the other setters (fill, circle, hole and value-text styling) are kept but not drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    public final List<Entry> entries;
    public final String label;
    public int color = Color.rgb(140, 234, 255);
    public float lineWidth = 1f;
    public float circleRadius = 4f;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void j(int color) {
        this.color = color;
    }

    public void b(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void c(float circleRadius) {
        this.circleRadius = circleRadius;
    }

    public void d(int color) {
    }

    public void a(boolean enabled) {
    }

    public void a(int color) {
    }

    public void c(int color) {
    }

    public void a(float size) {
    }
}
