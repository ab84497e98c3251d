// Stand-in for MPAndroidChart 2.2's XAxis, members under the obfuscated names the app calls:
// a(XAxisPosition) = setPosition, a(float) = setTextSize (dp), a(int) = setTextColor; the grid and
// axis-line switches are kept but not drawn (labels go under the chart).
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class XAxis {
    public enum XAxisPosition {
        BOTTOM
    }

    public float textSize = 10f;
    public int textColor = Color.BLACK;

    public void a(XAxisPosition position) {
    }

    public void a(float textSize) {
        this.textSize = textSize;
    }

    public void a(int textColor) {
        this.textColor = textColor;
    }

    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }
}
