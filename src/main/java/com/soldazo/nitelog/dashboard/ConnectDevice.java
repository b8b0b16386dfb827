/*
 * Sets up a placeholder screen for connecting a device, with its drawer locked closed and the
 * inherited serial number cleared.
 */
package com.soldazo.nitelog.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.utils.CommonBluetooth;

public class ConnectDevice extends CommonBluetooth {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dummy);
        toolText.setText(getString(R.string.connect_device));

        testDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        deviceSerialNumber = "";
    }

    @Override
    public void onBackPressed() {
        // NEW_TASK with CLEAR_TASK starts Dashboard in a cleared task, so Back never returns to
        // screens opened earlier.
        startActivity(new Intent(this, Dashboard.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
