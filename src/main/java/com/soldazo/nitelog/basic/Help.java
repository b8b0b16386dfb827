/*
 * Shows a help web page inside a WebView on a screen that uses the toolbar and Bluetooth base
 * activity CommonBluetooth. onCreate inflates the layout and binds the views. It then installs a
 * WebViewClient that shows a progress bar during loads and keeps link navigation in the WebView.
 * Finally it loads a fixed URL and sets up the toolbar. initializeView must run first, because the
 * other steps use the view fields it sets. Back from the toolbar arrow or the system returns to
 * the Dashboard and drops the current back stack.
 */
package com.soldazo.nitelog.basic;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.soldazo.nitelog.R;
import com.soldazo.nitelog.dashboard.Dashboard;
import com.soldazo.nitelog.utils.CommonBluetooth;

public class Help extends CommonBluetooth {

  /**
   * Reassigned in onCreate to the same value; used as the Context for the Dashboard intent.
   */
  private Context context = this;
  private WebView webDesc;
  private ProgressBar progressBar;
  private NestedScrollView nsvDesc;
  private FrameLayout flWeb;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_aboutus);
      context = this;
      initializeView();
      setWebViewListener();
      loadUrl();
      setToolbarData(getString(R.string.help));
  }

  private void setToolbarData(String title) {
      // toolText, btn_scan, listBle and the icon views are inherited from CommonBluetooth; this
      // screen hides the scan controls and turns the Bluetooth icon into a grey back arrow.
      toolText.setText(title);
      btn_scan.setVisibility(View.GONE);
      listBle.setVisibility(View.GONE);
      ivMainIcon.setVisibility(View.VISIBLE);
      ivBluetooth.setVisibility(View.VISIBLE);
      ivMainIcon.setImageDrawable(getDrawable(R.drawable.grey_information_button));
      ivMenuStart.setImageDrawable(getDrawable(R.drawable.menu));
      ivBluetooth.setVisibility(View.VISIBLE);
      // The tint list applies to whatever drawable the view shows, so setting it before the
      // drawable still tints the arrow.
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
    startActivity(new Intent(context, Dashboard.class));
    // finishAffinity closes this activity and the ones below it in the task, so pressing back on
    // the Dashboard does not return here.
    finishAffinity();
  }

  private void loadUrl() {
    // The user agent is set before loadUrl so that the first request already uses it.
    webDesc.getSettings().setUserAgentString(getString(R.string.user_agent));
    // The shared layout also has a scroll view for text; hiding it and showing the web frame
    // leaves only the WebView visible.
    nsvDesc.setVisibility(View.GONE);
    flWeb.setVisibility(View.VISIBLE);
    webDesc.loadUrl("https://vendor.example/user-guides/");

  }

  private void setWebViewListener() {
    webDesc.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
        Help.this.invalidateOptionsMenu();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true keeps every link inside this WebView instead of
        // handing it to another app.
        webDesc.loadUrl(url);
        return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
        Help.this.invalidateOptionsMenu();
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This callback also fires for failed subresources, and each call hides the progress bar.
        super.onReceivedError(view, request, error);
        progressBar.setVisibility(View.GONE);
        Help.this.invalidateOptionsMenu();
      }

    });
    // JavaScript is enabled here, before onCreate calls loadUrl, so the first page runs with
    // scripts on.
    webDesc.getSettings().setJavaScriptEnabled(true);
    webDesc.setHorizontalScrollBarEnabled(false);
  }

  private void initializeView() {
    nsvDesc = findViewById(R.id.nsv_desc);
    webDesc = findViewById(R.id.webDesc);
    flWeb = findViewById(R.id.fl_web);
    progressBar = findViewById(R.id.progressBar);
  }
}
