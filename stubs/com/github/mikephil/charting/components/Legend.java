// Stand-in for MPAndroidChart 2.2's Legend; the app turns the legend off, so none is drawn.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendForm {
        CIRCLE
    }

    public void setForm(LegendForm form) {
    }

    public void setFormSize(float size) {
    }

    public void setTextColor(int color) {
    }

    public void setEnabled(boolean enabled) {
    }
}
