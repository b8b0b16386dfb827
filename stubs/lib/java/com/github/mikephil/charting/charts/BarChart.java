// Stand-in for MPAndroidChart's BarChart: one plain bar per entry in its data set's colour; a tap on a bar's column
// selects it, tells the listener and shows the marker over it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.MPPointF;

public class BarChart extends BarLineChartBase<BarData> {
    /**
     * A fixed width in x units, where the library takes the bar width from the BarData.
     */
    private static final float BAR_WIDTH = 0.8f;
    private final Paint barPaint = new Paint();
    private final RectF bar = new RectF();
    /**
     * Both flags are stored but never read: no bar shadow and no value labels are drawn, unlike
     * the library.
     */
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private BarEntry selected;
    private Highlight highlight;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /** The pixel rectangle of the entry's bar against the left axis. */
    public void getBarBounds(BarEntry e, RectF outputRect) {
        // Always the left axis, while the library maps a bar against the axis its data set depends
        // on.
        YAxis axis = getAxisLeft();
        outputRect.set(xToPixel(e.getX() - BAR_WIDTH / 2f), yToPixel(Math.max(e.getY(), 0f), axis),
                xToPixel(e.getX() + BAR_WIDTH / 2f), yToPixel(Math.min(e.getY(), 0f), axis));
    }

    @Override
    protected void clearSelection() {
        selected = null;
        highlight = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null)
            return;
        int saved = canvas.save();
        canvas.clipRect(getContentRect());
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                getBarBounds(set.getEntryForIndex(i), bar);
                barPaint.setColor(set.getColor(i));
                canvas.drawRect(bar, barPaint);
            }
        }
        canvas.restoreToCount(saved);
        if (selected != null && marker != null) {
            MPPointF position = getPosition(selected, YAxis.AxisDependency.LEFT);
            marker.draw(canvas, position.x, position.y);
            MPPointF.recycleInstance(position);
        }
    }

    @Override
    protected void onTap(float x, float y) {
        clearSelection();
        RectF rect = getContentRect();
        if (data != null && rect.contains(x, y)) {
            for (int s = 0; s < data.getDataSetCount() && selected == null; s++) {
                IBarDataSet set = data.getDataSetByIndex(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    getBarBounds(set.getEntryForIndex(i), bar);
                    if (x >= bar.left && x <= bar.right) {
                        selected = set.getEntryForIndex(i);
                        highlight = new Highlight(selected.getX(), selected.getY(), s);
                        break;
                    }
                }
            }
        }
        if (selected != null && marker != null)
            marker.refreshContent(selected, highlight);
        if (selectionListener != null) {
            if (selected != null)
                selectionListener.onValueSelected(selected, highlight);
            else
                selectionListener.onNothingSelected();
        }
        invalidate();
    }
}
