/*
 * Turns chart x-axis values into label text, choosing the label source by the selected tab. The
 * constructor builds 24 hour labels in a rotated order that starts at dayStartHour.
 * getFormattedValue truncates the axis value to a list index. It then reads an hour label for
 * "day", the first dash-separated field of a date string for "month", and a day-and-month string
 * from a Date for any other tab. Values past the end of the chosen list give an empty label.
 */
package com.soldazo.nitelog.custom;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DayAxisValueFormatter extends ValueFormatter {

    private final BarLineChartBase<?> chart;
    private final String[] mMonths = new String[]{
            "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };
    private ArrayList<String> hourList = new ArrayList<String>();
    private String selectedTab;
    private ArrayList<String> sDateList;
    private List<Date> dateList;
    private int dayStartHour;

    /**
     * The date lists are stored by reference, so label lookups read them as they are when the
     * chart draws, not as they were here.
     */
    public DayAxisValueFormatter(BarLineChartBase<?> chart, String tab, int dayStartHour, ArrayList<String> sDateLIst, List<Date> dateList) {
        this.chart = chart;
        this.selectedTab = tab;
        this.dayStartHour = dayStartHour;
        this.sDateList = sDateLIst;
        this.dateList = dateList;

        // One label per hour from dayStartHour (0 to 23), wrapping past midnight.
        if (dayStartHour >= 0) {
            for (int h = dayStartHour; h < 24; h++) {
                if (h == 0) {
                    hourList.add(12 + " AM");
                } else if (h > 12) {
                    hourList.add((h - 12) + " PM");
                } else if (h == 12) {
                    hourList.add(12 + " PM");
                } else {
                    hourList.add(h + " AM");
                }
            }
            for (int h = 0; h < dayStartHour; h++) {
                if (h == 0) {
                    hourList.add(12 + " AM");
                } else if (h > 12) {
                    hourList.add((h - 12) + " PM");
                } else if (h == 12) {
                    hourList.add(12 + " PM");
                } else {
                    hourList.add(h + " AM");
                }
            }
        }
    }

    @Override
    public String getFormattedValue(float value) {

        // An empty list for the selected tab leaves this empty string as the label.
        String formattedValue = "";
        if (selectedTab.equalsIgnoreCase("day")) {
            if (hourList.size() > 0) {
                // The float is compared before it is truncated. With 24 labels, 23.5 is greater
                // than 23 and returns "", while 22.9 becomes index 22.
                if (value > (hourList.size() - 1)) {
                    return "";
                }
                formattedValue = hourList.get((int) value);
            }
        } else if (selectedTab.equalsIgnoreCase("month")) {
            if (sDateList.size() > 0) {
                if (value > (sDateList.size() - 1)) {
                    return "";
                }
                // Only the text before the first dash is kept, so "05-Mar" gives "05". Surrounding
                // whitespace is trimmed first.
                String[] date = sDateList.get((int) value).trim().split("-");
                formattedValue = "" + date[0];
            }
        } else {
            if (dateList.size() > 0) {
                if (value > (dateList.size() - 1)) {
                    return "";
                }
                // The month abbreviation comes from the default locale, so a date in March gives a
                // label like "07 Mar". Splitting on "-" relies on the pattern's dashes, with day
                // and month as the first two fields.
                SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
                String fDate = df.format(dateList.get((int) value)).trim();
                String[] date = fDate.split("-");
                formattedValue = date[0] + " " + date[1];
            }
        }

        return formattedValue;
    }

    private int getDaysForMonth(int month, int year) {

        // month is 0-based

        if (month == 1) {
            boolean is29Feb = false;

            if (year < 1582)
                is29Feb = (year < 1 ? year + 1 : year) % 4 == 0;
            else if (year > 1582)
                is29Feb = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);

            return is29Feb ? 29 : 28;
        }

        if (month == 3 || month == 5 || month == 8 || month == 10)
            return 30;
        else
            return 31;
    }


    private int determineMonth(int dayOfYear) {
        int month = -1;
        int days = 0;
        int year = 0;
        while (days < dayOfYear) {
            month = month + 1;
            if (month >= 12)
                month = 0;

            year = determineYear(days);
            days += getDaysForMonth(month, year);
        }
        return Math.max(month, 0);
    }

    private int determineDayOfMonth(int days, int month) {
        int i = 0;
        int daysToSubtract = 0;
        int y = 0;
        while (i < month) {
            y = determineYear(daysToSubtract);
            daysToSubtract += getDaysForMonth(i % 12, y);
            i++;
        }
        return days - daysToSubtract;
    }

    private int determineYear(int days) {

        if (days <= 366)
            return 2016;
        else if (days <= 730)
            return 2017;
        else if (days <= 1094)
            return 2018;
        else if (days <= 1458)
            return 2019;
        else
            return 2020;
    }

}
