// Stand-in for MPAndroidChart's MarkerView: a view drawn over the selected value, kept inside the chart it is set on.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class MarkerView extends FrameLayout implements IMarker {
    private View chartView;

    public MarkerView(Context context) {
        super(context);
    }

    public void setChartView(View chart) {
        chartView = chart;
    }

    /** Subclasses fill their views first, then call this to lay them out. */
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        float left = posX - getWidth() / 2f;
        float top = Math.max(0f, posY - getHeight());
        if (chartView != null)
            left = Math.min(left, chartView.getWidth() - getWidth());
        int saved = canvas.save();
        canvas.translate(Math.max(0f, left), top);
        draw(canvas);
        canvas.restoreToCount(saved);
    }
}
