/*
 * Shows a help or information page picked by which extra the launching intent carries, in one of
 * two exclusive modes: a remote page loaded into a WebView, or an HTML string resource rendered in
 * a scrolling TextView. onCreate binds the views before either display method runs, because both
 * write to those fields. Both modes call setToolbarData, which turns the inherited toolbar into a
 * titled header whose Bluetooth icon becomes a back arrow. In web mode, a WebViewClient keeps link
 * navigation inside the view and shows the progress bar only while a page loads.
 */
package com.soldazo.nitelog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldazo.nitelog.utils.Alerts;
import com.soldazo.nitelog.utils.CommonBluetooth;

public class AboutUs extends CommonBluetooth {

    private NestedScrollView nsvDesc;
    private WebView webDesc;
    private ProgressBar progressBar;
    private FrameLayout flWeb;
    private Context context = this;
    TextView tvDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        initializeView();
        // The "" + prefix turns a missing help_title extra into the text "null" instead of passing
        // a null reference.
        Alerts.showLog("About Us onCreate", "" + getIntent().getStringExtra("help_title"));
        // Only the presence of a key is tested, never its value, and the first match wins: an
        // intent carrying both "help" and "privacy" shows the about page.
        if (getIntent().hasExtra("help")) {
            displayWebViewWithUrl(R.string.about, R.string.url_about_us);
        } else if (getIntent().hasExtra("privacy")) {
            displayWebViewWithUrl(R.string.terms_privacy, R.string.url_terms);
        } else if (getIntent().hasExtra("OperationMode")) {
            displayHelpText(R.string.operation_mode, R.string.help_operation_mode);
        } else if (getIntent().hasExtra("Z-Breathe")) {
            displayHelpText(R.string.z_breathe, R.string.help_z_breathe);
        } else if (getIntent().hasExtra("RampTime")) {
            displayHelpText(R.string.ramp_time, R.string.help_ramp_time);
        } else if (getIntent().hasExtra("RampPressure")) {
            displayHelpText(R.string.ramp_pressure, R.string.help_ramp_pressure);
        } else if (getIntent().hasExtra("auto")) {
            displayHelpText(R.string.auto_start, R.string.help_auto);
        } else if (getIntent().hasExtra("SleepStartTime")) {
            displayHelpText(R.string.sleep_start_time, R.string.help_sleep_start_time);
        } else {
            // With no known extra, only the title is set; neither container's visibility is
            // touched, so both keep what the layout declares.
            setToolbarData(getString(R.string.help));
        }
    }

    /**
     * Used to display html text from strings
     */
    private void displayHelpText(int title, int helpText) {
        setToolbarData(getString(title));
        // Help strings hold HTML markup, which is parsed into styled spans rather than shown as
        // raw tags.
        tvDesc.setText(Html.fromHtml(getString(helpText)));
        // The scroll view and the web frame are kept mutually exclusive: one visible, the other
        // gone.
        nsvDesc.setVisibility(View.VISIBLE);
        flWeb.setVisibility(View.GONE);
    }

    /**
     * Displays webview with url
     */
    private void displayWebViewWithUrl(int title, int urlToLoad) {
        setToolbarData(getString(title));
        nsvDesc.setVisibility(View.GONE);
        flWeb.setVisibility(View.VISIBLE);
        // The client and JavaScript setting are installed before loadUrl, so the first page
        // already fires onPageStarted and runs scripts.
        setWebViewListener();
        // Replaces the WebView's default user agent with the string resource, so the server
        // receives that value on every request from this view.
        webDesc.getSettings().setUserAgentString(getString(R.string.user_agent));
        webDesc.loadUrl(getString(urlToLoad));
    }

    private void initializeView() {
        tvDesc = findViewById(R.id.tvDesc);
        nsvDesc = findViewById(R.id.nsv_desc);
        webDesc = findViewById(R.id.webDesc);
        flWeb = findViewById(R.id.fl_web);
        progressBar = findViewById(R.id.progressBar);
    }

    private void setToolbarData(String title) {
        toolText.setText(title);
        btn_scan.setVisibility(View.GONE);
        listBle.setVisibility(View.GONE);
        ivMainIcon.setVisibility(View.VISIBLE);
        ivMainIcon.setImageDrawable(getDrawable(R.drawable.grey_information_button));
        ivMenuStart.setImageDrawable(getDrawable(R.drawable.menu));
        ivBluetooth.setVisibility(View.VISIBLE);
        // The tint is held by the ImageView, so it also colours the back-arrow drawable set on the
        // next line.
        ivBluetooth.setImageTintList(ColorStateList.valueOf(Color.parseColor("#282626")));
        ivBluetooth.setImageDrawable(getDrawable(R.drawable.back_arrow));
        ivBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setWebViewListener() {
        webDesc.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                // Asks the activity to rebuild its options menu each time the loading state
                // changes.
                invalidateOptionsMenu();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps clicked links inside this WebView
                // instead of handing them to an external browser.
                webDesc.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                invalidateOptionsMenu();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload also reports failed subresources, so an error on any image or
                // script hides the progress bar.
                super.onReceivedError(view, request, error);
                progressBar.setVisibility(View.GONE);
                invalidateOptionsMenu();
            }

        });

        webDesc.getSettings().setJavaScriptEnabled(true);
        webDesc.setHorizontalScrollBarEnabled(false);
    }
}
