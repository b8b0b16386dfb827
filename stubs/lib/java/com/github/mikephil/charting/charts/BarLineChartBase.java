// Stand-in for MPAndroidChart's BarLineChartBase: a chart view that keeps its data, axes and settings, maps values to
// pixels over the visible x range, draws the axis labels and scrolls on a drag.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

public abstract class BarLineChartBase<T extends BarData> extends View {
    protected T data;
    protected IMarker marker;
    protected OnChartValueSelectedListener selectionListener;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final RectF content = new RectF();
    private final int touchSlop;
    /**
     * Kept but never read: no value labels are drawn here at all, while the library draws them
     * until more entries than this are visible.
     */
    private int maxVisibleValueCount = 100;
    private boolean pinchZoom;
    /**
     * Kept but never read; the library fills the content area with a grid background colour when
     * this is set.
     */
    private boolean drawGridBackground = true;
    private int animationDurationY;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float visibleXRangeMinimum;
    private float viewX = -Float.MAX_VALUE;
    private float lastTouchX;
    private boolean dragging;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f,
                getResources().getDisplayMetrics()));
        labelPaint.setColor(Color.DKGRAY);
        gridPaint.setColor(Color.LTGRAY);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setData(T data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public T getData() {
        return data;
    }

    /** Call after the data changed; it clears the selection and redraws. */
    public void notifyDataSetChanged() {
        clearSelection();
        invalidate();
    }

    protected abstract void clearSelection();

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * The description is never drawn in this stub, while the library draws its text on the chart.
     */
    public Description getDescription() {
        return description;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /**
     * Only redraws at once: unlike the library, no animation runs and the duration is never used.
     */
    public void animateY(int durationMillis) {
        animationDurationY = durationMillis;
        invalidate();
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
    }

    public void setVisibleXRangeMinimum(float range) {
        visibleXRangeMinimum = range;
    }

    /** Scrolls so that x is the lowest visible value, as far as the data reach. */
    public void moveViewToX(float x) {
        viewX = x;
        invalidate();
    }

    /** Shows the widest range the visible range limits allow; this chart has no zoom of its own. */
    public void resetZoom() {
        invalidate();
    }

    protected float getXChartMin() {
        Float min = xAxis.getAxisMinimum();
        return min != null ? min : (data == null ? 0f : data.getXMin() - 0.5f);
    }

    protected float getXChartMax() {
        Float max = xAxis.getAxisMaximum();
        return max != null ? max : (data == null ? 1f : data.getXMax() + 0.5f);
    }

    protected float getVisibleXRange() {
        float total = getXChartMax() - getXChartMin();
        return Math.max(Math.min(total, visibleXRangeMaximum), Math.min(visibleXRangeMinimum, total));
    }

    public float getLowestVisibleX() {
        return Math.max(getXChartMin(), Math.min(viewX, getXChartMax() - getVisibleXRange()));
    }

    public float getHighestVisibleX() {
        return getLowestVisibleX() + getVisibleXRange();
    }

    protected YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    protected float getYChartMin(YAxis axis) {
        Float min = axis.getAxisMinimum();
        return min != null ? min : (data == null ? 0f : Math.min(0f, data.getYMin()));
    }

    protected float getYChartMax(YAxis axis) {
        Float max = axis.getAxisMaximum();
        float min = getYChartMin(axis);
        float top = max != null ? max
                : (data == null ? 0f : data.getYMax() + (data.getYMax() - min) * axis.getSpaceTop() / 100f);
        return top > min ? top : min + 1f;
    }

    /** The area the values are drawn in: the view less its padding and the axis labels. */
    protected RectF getContentRect() {
        float textHeight = labelPaint.getTextSize();
        float labelWidth = labelPaint.measureText("000.0");
        content.set(getPaddingLeft() + (axisLeft.isDrawLabelsEnabled() ? labelWidth : 0f),
                getPaddingTop() + textHeight / 2f,
                getWidth() - getPaddingRight() - (axisRight.isDrawLabelsEnabled() ? labelWidth : 0f),
                getHeight() - getPaddingBottom() - (xAxis.isDrawLabelsEnabled() ? textHeight * 1.5f : 0f));
        return content;
    }

    protected float xToPixel(float x) {
        RectF rect = getContentRect();
        return rect.left + (x - getLowestVisibleX()) * rect.width() / getVisibleXRange();
    }

    protected float yToPixel(float y, YAxis axis) {
        RectF rect = getContentRect();
        float min = getYChartMin(axis);
        return rect.bottom - (y - min) * rect.height() / (getYChartMax(axis) - min);
    }

    /** Pixel position of an entry's value against the given axis; give it back with MPPointF.recycleInstance. */
    public MPPointF getPosition(Entry e, YAxis.AxisDependency axis) {
        return MPPointF.getInstance(xToPixel(e.getX()), yToPixel(e.getY(), getAxis(axis)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null)
            return;
        RectF rect = getContentRect();
        float textHeight = labelPaint.getTextSize();
        if (xAxis.isEnabled()) {
            labelPaint.setTextAlign(Paint.Align.CENTER);
            float step = Math.max(xAxis.getGranularity(), 1f);
            for (float x = (float) Math.ceil(getLowestVisibleX()); x <= getHighestVisibleX(); x += step) {
                float px = xToPixel(x);
                if (xAxis.isDrawGridLinesEnabled())
                    canvas.drawLine(px, rect.top, px, rect.bottom, gridPaint);
                if (xAxis.isDrawLabelsEnabled())
                    canvas.drawText(xAxis.getFormattedLabel(x), px, rect.bottom + textHeight * 1.2f, labelPaint);
            }
        }
        drawYAxis(canvas, axisLeft, rect.left - 4f, Paint.Align.RIGHT);
        drawYAxis(canvas, axisRight, rect.right + 4f, Paint.Align.LEFT);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float x, Paint.Align align) {
        if (!axis.isEnabled() || axis.getLabelCount() < 2)
            return;
        RectF rect = getContentRect();
        float min = getYChartMin(axis);
        float max = getYChartMax(axis);
        labelPaint.setTextAlign(align);
        for (int i = 0; i < axis.getLabelCount(); i++) {
            // Labels are spaced evenly from min to max, without the rounded intervals the library
            // computes.
            float value = min + i * (max - min) / (axis.getLabelCount() - 1);
            float py = yToPixel(value, axis);
            if (axis.isDrawGridLinesEnabled())
                canvas.drawLine(rect.left, py, rect.right, py, gridPaint);
            if (axis.isDrawLabelsEnabled())
                canvas.drawText(axis.getFormattedLabel(value), x, py + labelPaint.getTextSize() / 3f, labelPaint);
        }
    }

    /** A tap selects what lies under it (see onTap); a horizontal drag scrolls the visible x range. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps and one-finger drags are handled; the library's pinch and double-tap zoom and
        // fling are missing, so setPinchZoom has no effect.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastTouchX;
                if (dragging || Math.abs(dx) > touchSlop) {
                    dragging = true;
                    moveViewToX(getLowestVisibleX() - dx * getVisibleXRange() / getContentRect().width());
                    lastTouchX = event.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging)
                    onTap(event.getX(), event.getY());
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    protected abstract void onTap(float x, float y);
}
