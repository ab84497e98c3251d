// Stand-in for MPAndroidChart 2.2's Legend, members under the obfuscated names the app calls
// (a(LegendForm) = setForm, b(float) = setFormSize, a(int) = setTextColor, c(boolean) =
// setEnabled); the app turns the legend off, so none is drawn.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendForm {
        CIRCLE
    }

    public void a(LegendForm form) {
    }

    public void b(float size) {
    }

    public void a(int color) {
    }

    public void c(boolean enabled) {
    }
}
