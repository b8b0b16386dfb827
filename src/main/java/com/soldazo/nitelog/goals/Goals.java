/*
 * Shows the user's nightly sleep-hours goal and lets them change it from a bottom popup list of
 * whole hours from 1 to 24. The value starts from the saved preference, defaulting to 6.0. Picking
 * a row saves it at once and updates the label. The shared sleepHour field is read by the popup,
 * written by its row callback and sent back to the caller on exit. Both the toolbar back arrow and
 * the system back button finish with RESULT_OK and the current value as the Float extra
 * "sleep_hour".
 */
package com.soldazo.nitelog.goals;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.adapter.ComplianceRangeAdapter;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.PreferenceFile;
import com.soldazo.nitelog.utils.SharedPreferenceKey;

import java.util.ArrayList;

public class Goals extends CommonBluetooth implements View.OnClickListener {

    Context context = this;
    private LinearLayout llSleepHour;
    private TextView tvSleepHour;
    /**
     * Current goal in hours. Set in onCreate, replaced by each popup selection, and read by both
     * exit paths.
     */
    private Float sleepHour;
    Dialog customPopUp;
    RecyclerView rvItems;
    PreferenceFile preferenceFile;
    private ComplianceRangeAdapter complianceRangeAdapter;

    double dSleepValue;

    /**
     * Holds the popup rows. Row position p holds hour p + 1, which both the scroll position and
     * the row callback rely on.
     */
    ArrayList<Integer> intArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goals);
        setToolbarData();

        preferenceFile = PreferenceFile.getInstance();

        tvSleepHour = findViewById(R.id.tv_sleep_hour);
        llSleepHour = findViewById(R.id.ll_sleep_hour);
        llSleepHour.setOnClickListener(this);

        // Falls back to 6.0f until a value has been saved. The popup callback writes to this same
        // key.
        sleepHour = preferenceFile.getPreferenceFloatData(context, SharedPreferenceKey.SLEEP_HOURS_GOAL, 6.0f);

        tvSleepHour.setText(String.valueOf(sleepHour));


    }

    /**
     * Sets up toolbar views inherited from the base class and hides the scan button and device
     * list. The Bluetooth icon becomes a back arrow whose clicks reach this class's onClick under
     * the iv_bluetooth case.
     */
    private void setToolbarData() {
        toolText.setText(getString(R.string.goals));
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        ivMainIcon.setVisibility(View.VISIBLE);
        ivBluetooth.setVisibility(View.VISIBLE);
        ivMainIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#282626")));
        ivMainIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.goals));
        ivMenuStart.setImageDrawable(context.getResources().getDrawable(R.drawable.menu));
        ivBluetooth.setVisibility(View.VISIBLE);
        ivBluetooth.setImageTintList(ColorStateList.valueOf(Color.parseColor("#282626")));
        ivBluetooth.setImageDrawable(getDrawable(R.drawable.back_arrow));
        ivBluetooth.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Mirrors the toolbar arrow's result so the caller gets sleep_hour whichever way the
        // screen is left.
        Intent intent = new Intent();
        intent.putExtra("sleep_hour", sleepHour);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // The base class runs its own click handling first; only the two ids below are handled
        // here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ll_sleep_hour:
                showCustomDialog();
                break;
            case R.id.iv_bluetooth:
                Alerts.hideKeyboard(context, v);
                dSleepValue = sleepHour.doubleValue();

                Intent intent = new Intent();
                intent.putExtra("sleep_hour", sleepHour);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }

    }

    /**
     * Builds a new Dialog on every call. Its window fills the screen with a transparent background
     * and is anchored to the bottom.
     */
    private void showCustomDialog() {
        customPopUp = new Dialog(context);
        customPopUp.setContentView(R.layout.custom_range_popup);
        customPopUp.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        customPopUp.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        customPopUp.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        TextView tvCancel = customPopUp.findViewById(R.id.tvCancel);
        TextView tvHeading = customPopUp.findViewById(R.id.tv_heading);
        rvItems = customPopUp.findViewById(R.id.rvItems);
        rvItems.setLayoutManager(new LinearLayoutManager(context));
        rvItems.setNestedScrollingEnabled(false);
        // Clears the list before refilling it, so reopening the popup still gives 24 rows rather
        // than appending another 1 to 24.
        intArrayList.clear();
        tvHeading.setText(getString(R.string.hours_of_sleep));
        for (int ii = 1; ii <= 24; ii++) {
            intArrayList.add(ii);
        }

        // Turns hours into a 0-based row: 6.0 gives row 5. The cast truncates, so 7.5 gives 6.5
        // and then row 6, which is hour 7.
        int scrollPosition = (int) (sleepHour - 1);
        complianceRangeAdapter = new ComplianceRangeAdapter(context, intArrayList);
        rvItems.setAdapter(complianceRangeAdapter);
        complianceRangeAdapter.setSelectedPosition(scrollPosition);

        // Keep a few rows above the selected one visible
        if (scrollPosition >= 3)
            scrollPosition = scrollPosition - 3;

        // With a selected row of 7 (hour 8), the list scrolls to row 4. Rows 0 to 2 are scrolled
        // to unchanged.
        rvItems.getLayoutManager().scrollToPosition(scrollPosition);

        complianceRangeAdapter.setClickOnInterface(new ComplianceRangeAdapter.itemClickListener() {
            @Override
            public void setClickOnParticularItem(int layoutPos, View view) {
                // Row 0 becomes 1.0f. Saving here means the next onCreate shows this value even if
                // the screen is left by other means.
                sleepHour = (float) intArrayList.get(layoutPos).intValue();
                customPopUp.dismiss();
                tvSleepHour.setText(String.valueOf(sleepHour));
                preferenceFile.savePreferenceFloatData(context, SharedPreferenceKey.SLEEP_HOURS_GOAL, sleepHour);

            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the popup only for clicks on the cancel view; sleepHour and the
                // preference are left as they were.
                if (v.getId() == R.id.tvCancel) {
                    customPopUp.dismiss();
                    customPopUp.cancel();
                }
            }
        });

        // Sets the enter and exit animation on the window attributes just before the dialog is
        // shown.
        customPopUp.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUpDown;
        customPopUp.show();

    }


}
