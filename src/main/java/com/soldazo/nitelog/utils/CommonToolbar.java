/*
 * Gives every Activity that extends it the same toolbar by overriding setContentView(int): the
 * subclass layout is inflated into the frame of a shared base layout. The toolbar is then made the
 * support action bar, and its title views and icons are stored in public fields for subclasses to
 * fill in. These fields are null until the subclass calls setContentView(int), so that call must
 * come before any use of them. The back icon hides the keyboard and then closes the Activity.
 */
package com.soldazo.nitelog.utils;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldazo.nitelog.R;

public class CommonToolbar extends AppCompatActivity {
    public ImageView ivMobileTitle, ivBluetooth, ivBack;
    public TextView tvTitle, tvTitlesOnStart;
    public LinearLayout rootLayout;
    public RelativeLayout rl;
    public Toolbar toolbar;
    public View view, viewTool;
    Context context;

    @Override
    public void setContentView(int layoutResID) {

        rootLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.common_base, null);
        FrameLayout frame = rootLayout.findViewById(R.id.frame);
        // Because attachToRoot is true, inflate returns the frame itself, so view holds the frame
        // and not the root of the subclass layout.
        view = getLayoutInflater().inflate(layoutResID, frame, true);

        // Calls the setContentView(View) overload, so this int override is not entered again.
        setContentView(rootLayout);
        toolbar = findViewById(R.id.main_toolbar);
        // Pushes the toolbar below the status bar by setting its top margin to the top system
        // inset, then consumes the insets so they are not applied a second time.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = insets.getSystemWindowInsetTop();
            return insets.consumeSystemWindowInsets();
        });
        toolbar.setTitle("");
        context = this;
        setSupportActionBar(toolbar);
        ivBack = findViewById(R.id.ivBack);
        ivMobileTitle = findViewById(R.id.iv_mobile_title);
        ivBluetooth = findViewById(R.id.ivBluetooth);
        tvTitle = findViewById(R.id.tvTitles);
        tvTitlesOnStart = findViewById(R.id.tvTitlesOnStart);
        rl = findViewById(R.id.rl);
        viewTool = findViewById(R.id.viewTool);
        // The built-in up arrow is hidden, and ivBack is used as the back control instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);


        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Alerts.hideKeyboard(CommonToolbar.this, view);
                finish();

            }
        });

    }

}
