// Stand-in for PickView's DatePickerPopWin (com.bruce.pickerview): a dialog with the framework DatePicker and
// cancel/confirm buttons, set up by the Builder's chained options.
package com.bruce.pickerview.popwindow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Unlike the library's class, which is itself a PopupWindow with scrolling wheels, this one is a
 * plain object that opens a Dialog, so no PopupWindow methods can be called on it.
 */
public class DatePickerPopWin {

    public interface OnDatePickedListener {
        /** month is 1-based; dateDesc is "yyyy-M-d". */
        void onDatePickCompleted(int year, int month, int day, String dateDesc);
    }

    private final Builder builder;
    private Dialog dialog;

    private DatePickerPopWin(Builder builder) {
        this.builder = builder;
    }

    public void showPopWin(Activity activity) {
        final DatePicker picker = new DatePicker(activity);
        picker.setMinDate(new GregorianCalendar(builder.minYear, Calendar.JANUARY, 1).getTimeInMillis());
        picker.setMaxDate(new GregorianCalendar(builder.maxYear, Calendar.DECEMBER, 31).getTimeInMillis());
        Calendar chosen = Calendar.getInstance();
        try {
            chosen.setTime(new SimpleDateFormat("yyyy-M-d", Locale.US).parse(builder.dateChose));
        } catch (ParseException e) {
            // an unreadable date leaves today
        }
        picker.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));

        LinearLayout buttons = new LinearLayout(activity);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        Button cancel = button(activity, builder.textCancel, builder.colorCancel);
        cancel.setOnClickListener(v -> dialog.dismiss());
        buttons.addView(cancel, half);
        Button confirm = button(activity, builder.textConfirm, builder.colorConfirm);
        confirm.setOnClickListener(v -> confirm(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
        buttons.addView(confirm, half);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(buttons);
        root.addView(picker);
        dialog = new Dialog(activity);
        dialog.setContentView(root);
        dialog.show();
    }

    /** Picks the given date (month 1-based) and closes the picker. */
    private void confirm(int year, int month, int day) {
        builder.listener.onDatePickCompleted(year, month, day, year + "-" + month + "-" + day);
        if (dialog != null)
            dialog.dismiss();
    }

    private Button button(Context context, String text, int color) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(builder.btnTextSize);
        return button;
    }

    public static class Builder {
        private final OnDatePickedListener listener;
        private String textConfirm = "CONFIRM";
        private String textCancel = "CANCEL";
        private int btnTextSize = 16;
        /**
         * Stored but never read here, while the library sizes the wheel text with it.
         */
        private int viewTextSize = 25;
        private int colorCancel = Color.GRAY;
        private int colorConfirm = Color.BLACK;
        private int minYear = 1900;
        private int maxYear = 2100;
        /**
         * Stored but never read: the platform DatePicker keeps its own field order, while the
         * library uses this flag to order its wheels day, month, year.
         */
        private boolean showDayMonthYear;
        private String dateChose = "";

        public Builder(Context context, OnDatePickedListener listener) {
            this.listener = listener;
        }

        public Builder textConfirm(String textConfirm) {
            this.textConfirm = textConfirm;
            return this;
        }

        public Builder textCancel(String textCancel) {
            this.textCancel = textCancel;
            return this;
        }

        public Builder btnTextSize(int textSize) {
            btnTextSize = textSize;
            return this;
        }

        public Builder viewTextSize(int textSize) {
            viewTextSize = textSize;
            return this;
        }

        public Builder colorCancel(int colorCancel) {
            this.colorCancel = colorCancel;
            return this;
        }

        public Builder colorConfirm(int colorConfirm) {
            this.colorConfirm = colorConfirm;
            return this;
        }

        public Builder minYear(int minYear) {
            this.minYear = minYear;
            return this;
        }

        public Builder maxYear(int maxYear) {
            this.maxYear = maxYear;
            return this;
        }

        public Builder showDayMonthYear(boolean useDayMonthYear) {
            showDayMonthYear = useDayMonthYear;
            return this;
        }

        /** The date shown first, as "yyyy-M-d". */
        public Builder dateChose(String dateChose) {
            this.dateChose = dateChose;
            return this;
        }

        public DatePickerPopWin build() {
            return new DatePickerPopWin(this);
        }
    }
}
