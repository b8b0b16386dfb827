/*
 * Shows the operating-mode screen by inflating its layout and then reshaping the toolbar inherited
 * from CommonBluetooth. The scan button and device list are hidden, the title and the info and
 * menu icons are set, and the Bluetooth icon becomes a dark-tinted back arrow that closes the
 * screen.
 */
package com.soldazo.nitelog.operatingmode;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.utils.CommonBluetooth;

public class OperatingMode extends CommonBluetooth {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operating_mode);
        setToolbarData();
    }

    private void setToolbarData() {
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        toolText.setText(getString(R.string.operating_mode));
        ivMainIcon.setVisibility(View.VISIBLE);
        ivBluetooth.setVisibility(View.VISIBLE);
        ivMainIcon.setImageDrawable(getDrawable(R.drawable.grey_information_button));
        ivMenuStart.setImageDrawable(getDrawable(R.drawable.menu));
        ivBluetooth.setVisibility(View.VISIBLE);
        ivBluetooth.setImageTintList(ColorStateList.valueOf(Color.parseColor("#282626")));
        ivBluetooth.setImageDrawable(getDrawable(R.drawable.back_arrow));

        // Tapping the arrow does the same as the system Back button.
        ivBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
