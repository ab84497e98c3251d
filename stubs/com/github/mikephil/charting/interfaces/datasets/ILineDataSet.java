// Stand-in for MPAndroidChart 2.2's ILineDataSet (the line chart library is not served).
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
