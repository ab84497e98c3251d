// Stand-in for MPAndroidChart 2.2's Entry: a value at an x index.
package com.github.mikephil.charting.data;

public class Entry {
    public final float val;
    public final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }
}
