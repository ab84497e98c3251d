// Stand-in for MPAndroidChart 2.2's YAxis: the axis minimum is used; the text colour, setEnabled and the
// switches the app calls under the obfuscated names a, b and d(boolean) are kept but not drawn (no y
// labels are drawn).
package com.github.mikephil.charting.components;

public class YAxis {
    public float mAxisMinimum = Float.NaN;

    public void setTextColor(int textColor) {
    }

    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }

    public void setEnabled(boolean enabled) {
    }

    public void d(boolean enabled) {
    }
}
