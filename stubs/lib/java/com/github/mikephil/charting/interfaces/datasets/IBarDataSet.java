// Stand-in for MPAndroidChart's IBarDataSet: the bars of one series.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    /** Colour of the bar at the given index. */
    int getColor(int index);
}
