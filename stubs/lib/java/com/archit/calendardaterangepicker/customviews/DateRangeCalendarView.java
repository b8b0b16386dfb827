// Stand-in for awesome-calendar's DateRangeCalendarView (com.archit.calendar): one month of day cells with
// previous/next controls; the first tap picks a start, the second the range.
package com.archit.calendardaterangepicker.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateRangeCalendarView extends LinearLayout {

    public interface CalendarListener {
        void onFirstDateSelected(Calendar startDate);

        void onDateRangeSelected(Calendar startDate, Calendar endDate);
    }

    private static final int SELECTED_COLOR = 0xFF2E7D32;
    private final Calendar month = dayOf(Calendar.getInstance());
    private final TextView title;
    private final LinearLayout grid;
    private Calendar start;
    private Calendar end;
    private CalendarListener listener;

    /**
     * Only the attribute set goes to LinearLayout; the library's own styling attributes, such as
     * its colours, are not read here, so a selection always uses the fixed SELECTED_COLOR.
     */
    public DateRangeCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        month.set(Calendar.DAY_OF_MONTH, 1);
        LinearLayout header = new LinearLayout(context);
        header.addView(monthControl("<", -1), cellParams());
        title = cell("");
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5f));
        header.addView(monthControl(">", 1), cellParams());
        addView(header);
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);
        showMonth();
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    /** Selects a tapped day: a start, then the range, then a new start. */
    private void selectDate(Calendar date) {
        Calendar day = dayOf(date);
        if (start == null || end != null) {
            start = day;
            end = null;
            if (listener != null)
                listener.onFirstDateSelected((Calendar) start.clone());
        } else {
            if (day.before(start)) {
                end = start;
                start = day;
            } else {
                end = day;
            }
            if (listener != null)
                listener.onDateRangeSelected((Calendar) start.clone(), (Calendar) end.clone());
        }
        showMonth();
    }

    private void showMonth() {
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        grid.removeAllViews();
        String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        int firstDay = month.getFirstDayOfWeek();
        LinearLayout row = addRow();
        for (int i = 0; i < 7; i++)
            row.addView(cell(weekdays[(firstDay - 1 + i) % 7 + 1]), cellParams());
        row = addRow();
        for (int i = (month.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7; i > 0; i--)
            row.addView(cell(""), cellParams());
        Calendar day = (Calendar) month.clone();
        while (day.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
            if (row.getChildCount() == 7)
                row = addRow();
            final Calendar thisDay = (Calendar) day.clone();
            TextView cell = cell(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            cell.setOnClickListener(v -> selectDate(thisDay));
            boolean selected = start != null && (end == null ? thisDay.compareTo(start) == 0
                    : !thisDay.before(start) && !thisDay.after(end));
            if (selected) {
                cell.setBackgroundColor(SELECTED_COLOR);
                cell.setTextColor(Color.WHITE);
            }
            row.addView(cell, cellParams());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        while (row.getChildCount() < 7)
            row.addView(cell(""), cellParams());
    }

    private TextView monthControl(String text, final int step) {
        TextView control = cell(text);
        control.setOnClickListener(v -> {
            month.add(Calendar.MONTH, step);
            showMonth();
        });
        return control;
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        grid.addView(row);
        return row;
    }

    private TextView cell(String text) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        cell.setPadding(0, padding, 0, padding);
        return cell;
    }

    private static LayoutParams cellParams() {
        return new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
    }

    private static Calendar dayOf(Calendar date) {
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
