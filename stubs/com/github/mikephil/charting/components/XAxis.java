// Stand-in for MPAndroidChart 2.2's XAxis: the text size (dp) and colour are used; the position and the
// two switches the app calls under the obfuscated names a(boolean) and b(boolean) are kept but not
// drawn (labels go under the chart).
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class XAxis {
    public enum XAxisPosition {
        BOTTOM
    }

    public float textSize = 10f;
    public int textColor = Color.BLACK;

    public void setPosition(XAxisPosition position) {
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }
}
