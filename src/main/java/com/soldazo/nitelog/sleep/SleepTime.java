/*
 * Lets the user pick a sleep start time from 48 half-hour slots running from 6:00 PM round to 5:30
 * PM the next day. onCreate inflates the layout, sets up the inherited toolbar, binds the OK and
 * Cancel buttons and the list, then fills the list and attaches an adapter. A tap marks one slot
 * and derives its hour. OK stores the slot label in preferences and the hour in App before
 * closing, while Cancel closes without storing anything.
 */
package com.soldazo.nitelog.sleep;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.adapter.SleepAdapter;
import com.soldazo.nitelog.model.SleepModel;
import com.soldazo.nitelog.utils.App;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.PreferenceFile;

import java.util.ArrayList;

public class SleepTime extends CommonBluetooth implements View.OnClickListener {

    RecyclerView rvTime;
    SleepAdapter adapter;
    Context context;
    /**
     * Label of the last tapped slot, such as "7:30 PM"; OK saves it unchanged, so it keeps its
     * initial value if no row was tapped.
     */
    String val = "";
    /**
     * Hour of the last tapped slot, as Settings keeps it (19.3 for 7:30 PM); the current one until
     * a row is tapped.
     */
    double hour = App.getSleepStartHour();
    TextView tvOK, tvCancel;

    ArrayList<String> sTimeList = new ArrayList<>();
    /**
     * Slot rows in display order; the hour formula in selectTime relies on index i being 6:00 PM
     * plus i half hours.
     */
    ArrayList<SleepModel> list = new ArrayList<>();

    PreferenceFile preferenceFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listing);
        context = this;
        setToolbarData();
        // Must run before setAdapter, which uses rvTime and would fail on a null view otherwise.
        initializeView();

        setAdapter();


    }

    /**
     * Needs setContentView to have run first, or every findViewById here returns null.
     */
    private void initializeView() {
        preferenceFile = PreferenceFile.getInstance();
        tvOK = findViewById(R.id.tvOK);
        tvCancel = findViewById(R.id.tvCancel);
        rvTime = findViewById(R.id.rvTime);
        tvCancel.setOnClickListener(this);
        tvOK.setOnClickListener(this);

    }

    private void setToolbarData() {
        toolText.setText(getString(R.string.sleep_start_time));
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        ivMainIcon.setVisibility(View.VISIBLE);
        ivBluetooth.setVisibility(View.VISIBLE);
        ivMainIcon.setImageDrawable(getDrawable(R.drawable.grey_information_button));
        ivMenuStart.setImageDrawable(getDrawable(R.drawable.menu));
        ivBluetooth.setVisibility(View.GONE);
        ivBluetooth.setImageDrawable(getDrawable(R.drawable.dummy_bluetooth));
    }

    /**
     * Clearing first keeps the list at exactly 48 rows if this runs again.
     */
    private void setAdapter() {
        list.clear();
        list.add(new SleepModel("6:00 PM", false));
        list.add(new SleepModel("6:30 PM", false));
        list.add(new SleepModel("7:00 PM", false));
        list.add(new SleepModel("7:30 PM", false));
        list.add(new SleepModel("8:00 PM", false));
        list.add(new SleepModel("8:30 PM", false));
        list.add(new SleepModel("9:00 PM", false));
        list.add(new SleepModel("9:30 PM", false));
        list.add(new SleepModel("10:00 PM", false));
        list.add(new SleepModel("10:30 PM", false));
        list.add(new SleepModel("11:00 PM", false));
        list.add(new SleepModel("11:30 PM", false));
        list.add(new SleepModel("12:00 AM", false));
        list.add(new SleepModel("12:30 AM", false));
        list.add(new SleepModel("1:00 AM", false));
        list.add(new SleepModel("1:30 AM", false));
        list.add(new SleepModel("2:00 AM", false));
        list.add(new SleepModel("2:30 AM", false));
        list.add(new SleepModel("3:00 AM", false));
        list.add(new SleepModel("3:30 AM", false));
        list.add(new SleepModel("4:00 AM", false));
        list.add(new SleepModel("4:30 AM", false));
        list.add(new SleepModel("5:00 AM", false));
        list.add(new SleepModel("5:30 AM", false));
        list.add(new SleepModel("6:00 AM", false));
        list.add(new SleepModel("6:30 AM", false));
        list.add(new SleepModel("7:00 AM", false));
        list.add(new SleepModel("7:30 AM", false));
        list.add(new SleepModel("8:00 AM", false));
        list.add(new SleepModel("8:30 AM", false));
        list.add(new SleepModel("9:00 AM", false));
        list.add(new SleepModel("9:30 AM", false));
        list.add(new SleepModel("10:00 AM", false));
        list.add(new SleepModel("10:30 AM", false));
        list.add(new SleepModel("11:00 AM", false));
        list.add(new SleepModel("11:30 AM", false));
        list.add(new SleepModel("12:00 PM", false));
        list.add(new SleepModel("12:30 PM", false));
        list.add(new SleepModel("1:00 PM", false));
        list.add(new SleepModel("1:30 PM", false));
        list.add(new SleepModel("2:00 PM", false));
        list.add(new SleepModel("2:30 PM", false));
        list.add(new SleepModel("3:00 PM", false));
        list.add(new SleepModel("3:30 PM", false));
        list.add(new SleepModel("4:00 PM", false));
        list.add(new SleepModel("4:30 PM", false));
        list.add(new SleepModel("5:00 PM", false));
        list.add(new SleepModel("5:30 PM", false));
        adapter = new SleepAdapter(context, list);
        rvTime.setNestedScrollingEnabled(false);
        rvTime.setLayoutManager(new LinearLayoutManager(context));
        rvTime.setAdapter(adapter);
        adapter.setInterfaceClick(new SleepAdapter.itemClick() {
            @Override
            public void selectTime(int position, View v) {
                // Only the tapped entry stays selected
                for (int i = 0; i < list.size(); i++) {
                    if (i == position) {
                        list.get(i).setEnabled(true);
                        val = list.get(position).getName();
                        // Whole hours come from 18 plus half the index, wrapped past midnight, and
                        // odd indexes add 0.3 for half past: index 13 gives (18 + 6) % 24 = 0,
                        // plus 0.3, so 0.3 for 12:30 AM; index 47 gives 41 % 24 = 17, plus 0.3, so
                        // 17.3 for 5:30 PM.
                        hour = (18 + position / 2) % 24 + position % 2 * 0.3;
                    } else {
                        list.get(i).setEnabled(false);
                    }
                }
                // A full refresh redraws both the newly selected row and the one that was cleared.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The base activity's click handler runs first; the switch only acts on OK and Cancel.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tvOK:
                // The label and hour are written only here, so Cancel or Back leaves the stored
                // values as they were; if no row was tapped, hour still holds the value read when
                // the activity was created.
                preferenceFile.saveData(context, "custom:sleepTime", val);
                App.setSleepStartHour(hour);
                onBackPressed();
                break;
            case R.id.tvCancel:
                onBackPressed();
                break;
        }
    }
}
