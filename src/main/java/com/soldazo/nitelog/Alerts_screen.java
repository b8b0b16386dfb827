/*
 * Shows the alerts layout under the inherited toolbar, which setToolbarData retitles for alerts
 * with a bell icon while hiding the scan button, the device list and the Bluetooth icon, so this
 * screen offers no device controls.
 */
package com.soldazo.nitelog;

import android.os.Bundle;
import android.view.View;

import com.soldazo.nitelog.utils.CommonBluetooth;

public class Alerts_screen extends CommonBluetooth {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);
        setToolbarData();
    }

    private void setToolbarData() {
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        toolText.setText(getString(R.string.alerts_screen));
        ivMainIcon.setVisibility(View.VISIBLE);
        ivBluetooth.setVisibility(View.VISIBLE);
        ivMainIcon.setImageDrawable(getDrawable(R.drawable.bell_filled));
        ivMenuStart.setImageDrawable(getDrawable(R.drawable.menu));
        ivBluetooth.setVisibility(View.GONE);
        ivBluetooth.setImageDrawable(getDrawable(R.drawable.dummy_bluetooth));
    }

}
