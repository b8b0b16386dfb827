/*
 * Shows the devices stored as paired in the local database as a list screen, using toolbar views
 * inherited from the shared Bluetooth base activity. onCreate sets the layout, configures the
 * toolbar, looks up the list views and creates the database helper, then loads the records. It
 * drops entries whose MAC address repeats an earlier one and binds the rest to an adapter. With no
 * records, the list is hidden and an alert is shown instead.
 */
package com.soldazo.nitelog.dashboard;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.adapter.PairedDevicesAdapter;
import com.soldazo.nitelog.database.LocalHelper;
import com.soldazo.nitelog.model.PairedDevicesModel;
import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.CommonBluetooth;
import com.soldazo.nitelog.utils.sweetAlert.UtilityClass;

import java.util.ArrayList;
import java.util.HashSet;

public class PairedDevices extends CommonBluetooth {

    Context context;

    TextView tvHeader;
    LinearLayout llBottomButtons;
    RecyclerView rvTime;
    LocalHelper localHelper;

    PairedDevicesAdapter pairedDevicesAdapter;

    ArrayList<PairedDevicesModel> devicesModelList = new ArrayList<>();

    HashSet<PairedDevicesModel> hashSetPairedDevicesArrayList=new HashSet<>();

    private SQLiteDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listing);
        context = this;
        setToolbarData();
        initializeView();
        // Must run after initializeView, because it reads rvTime and localHelper, which are
        // assigned there.
        setAdapter();
    }

    private void initializeView() {
        llBottomButtons = findViewById(R.id.ll_bottom_buttons);
        tvHeader = findViewById(R.id.tvHeader);
        rvTime = findViewById(R.id.rvTime);
        // The shared listing layout carries a header and bottom buttons that this screen does not
        // use.
        llBottomButtons.setVisibility(View.GONE);
        tvHeader.setVisibility(View.GONE);
        localHelper = new LocalHelper(PairedDevices.this, database);

    }

    /**
     * set adapter
     */
    private void setAdapter() {
        rvTime.setNestedScrollingEnabled(false);
        rvTime.setLayoutManager(new LinearLayoutManager(context));
        devicesModelList.addAll(localHelper.getPairedDevices());
        // The emptiness check comes before de-duplication, which is fine because de-duplication
        // always keeps the first entry of each MAC address.
        if (devicesModelList.size() > 0) {
            rvTime.setVisibility(View.VISIBLE);
            // For each entry, every later entry with the same MAC address is removed. j is stepped
            // back after a removal so the element that shifts into slot j is also checked: MACs
            // A,B,A,A become A,B.
            for (int i = 0; i < devicesModelList.size(); i++) {
                for (int j = i + 1; j < devicesModelList.size(); j++) {
                    if (devicesModelList.get(i).getDeviceMacAddress().equals(devicesModelList.get(j).getDeviceMacAddress())) {
                        devicesModelList.remove(j);
                        j--;
                    }
                }
            }
            Alerts.showLog("devicesModelLinkedList","devicesModelLinkedList"+devicesModelList.size());
            // The adapter receives this same list instance, already de-duplicated.
            pairedDevicesAdapter = new PairedDevicesAdapter(context, devicesModelList);
            rvTime.setAdapter(pairedDevicesAdapter);
        } else {
            rvTime.setVisibility(View.GONE);
            UtilityClass.showAlert(context, getString(R.string.no_paired_device));
        }
    }

    private void setToolbarData() {
        toolText.setText(getString(R.string.my_devices));
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        ivMainIcon.setVisibility(View.GONE);
        ivBluetooth.setVisibility(View.VISIBLE);
        ivMainIcon.setImageDrawable(getDrawable(R.drawable.grey_information_button));
        ivMenuStart.setImageDrawable(getDrawable(R.drawable.menu));
        ivBluetooth.setVisibility(View.VISIBLE);
        ivBluetooth.setImageTintList(ColorStateList.valueOf(Color.parseColor("#282626")));
        ivBluetooth.setImageDrawable(getDrawable(R.drawable.back_arrow));
        // The back arrow replaces the Bluetooth icon and leaves the screen through the normal back
        // handling.
        ivBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
