// Stand-in for MPAndroidChart 2.2's YAxis, members under the obfuscated names the app calls:
// public field t = the axis minimum; c(boolean) = setEnabled; the rest are kept but not drawn
// (no y labels are drawn).
package com.github.mikephil.charting.components;

public class YAxis {
    public float t = Float.NaN;

    public void a(int textColor) {
    }

    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }

    public void c(boolean enabled) {
    }

    public void d(boolean enabled) {
    }
}
