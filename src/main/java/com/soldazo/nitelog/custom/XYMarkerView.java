/*
 * A chart marker that shows the highlighted entry's x-axis label and one-decimal y value, in a
 * dark box with white text built in code. The chart calls refreshContent before drawing it.
 */
package com.soldazo.nitelog.custom;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;

/**
 * Marker over the selected bar: its x label from the axis formatter and its value, e.g. "10 PM: 0.8".
 */
public class XYMarkerView extends MarkerView {

    private final ValueFormatter xAxisValueFormatter;
    private final TextView tvContent;
    /**
     * Always one decimal with at least one integer digit: 0.83 shows as "0.8" and 12 as "12.0".
     */
    private final DecimalFormat format = new DecimalFormat("0.0");

    public XYMarkerView(Context context, ValueFormatter xAxisValueFormatter) {
        super(context);
        this.xAxisValueFormatter = xAxisValueFormatter;
        tvContent = new TextView(context);
        tvContent.setTextColor(Color.WHITE);
        tvContent.setBackgroundColor(Color.DKGRAY);
        // 6 dp converted to pixels for the screen's density.
        int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
        tvContent.setPadding(padding, padding, padding, padding);
        addView(tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        String label = xAxisValueFormatter.getFormattedValue(e.getX());
        String value = format.format(e.getY());
        // An empty label shows the value alone, without the colon.
        tvContent.setText(label.isEmpty() ? value : label + ": " + value);
        // Called after the text is set, so the marker measures and lays itself out with the new
        // text.
        super.refreshContent(e, highlight);
    }
}
