/*
 * Shows the Z-Breathe screen. onCreate inflates its layout, then setToolbarData rewrites the
 * inherited toolbar with the Z-Breathe title and the information icon. It also hides the scan
 * button, the device list and the Bluetooth icon, so the screen carries no device controls and no
 * back arrow of its own.
 */
package com.soldazo.nitelog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.soldazo.nitelog.utils.CommonBluetooth;

public class AutoZMode extends CommonBluetooth {

    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context.getResources().getConfiguration().locale.getLanguage();
        setContentView(R.layout.activity_auto_zmode);
        setToolbarData();
    }

    private void setToolbarData() {
        toolText.setText(getString(R.string.z_breathe));
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        ivMainIcon.setVisibility(View.VISIBLE);
        ivBluetooth.setVisibility(View.VISIBLE);
        ivMainIcon.setImageDrawable(getDrawable(R.drawable.grey_information_button));
        ivMenuStart.setImageDrawable(getDrawable(R.drawable.menu));
        ivBluetooth.setVisibility(View.GONE);
        ivBluetooth.setImageDrawable(getDrawable(R.drawable.dummy_bluetooth));
    }
}
