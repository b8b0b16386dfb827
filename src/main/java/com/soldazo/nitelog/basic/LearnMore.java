/*
 * Shows the registration and sign-up help page inside a WebView on a screen that uses the
 * CommonToolbar base activity. onCreate inflates the layout shared with the help screen, binds the
 * views and installs a WebViewClient. That client keeps links in the WebView and shows a progress
 * bar while a page loads. onCreate then sets the title and loads a URL taken from a string
 * resource. initializeView must run before the other steps, because they use the view fields it
 * sets.
 */
package com.soldazo.nitelog.basic;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.soldazo.nitelog.utils.CommonToolbar;

public class LearnMore extends CommonToolbar {

    private Context context = this;
    private WebView webDesc;
    private ProgressBar progressBar;
    private NestedScrollView nsvDesc;
    private FrameLayout flWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        // Reassigns the same value the field initializer already gave.
        context = this;
        initializeView();
        setWebViewListener();
        loadUrl();
    }

    private void loadUrl() {
        webDesc.getSettings().setUserAgentString(getString(R.string.user_agent));
        // tvTitle is inherited from CommonToolbar; the title is set here, together with the page
        // load.
        tvTitle.setText(getString(R.string.registration_and_signup));
        // The shared layout also has a text scroll view; hiding it and showing the web frame
        // leaves only the WebView visible.
        nsvDesc.setVisibility(View.GONE);
        flWeb.setVisibility(View.VISIBLE);
        // The address comes from a string resource, so it can change without code changes.
        webDesc.loadUrl(getString(R.string.url_signup_registration_help));

    }

    private void setWebViewListener() {
        webDesc.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                LearnMore.this.invalidateOptionsMenu();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps each link inside this WebView
                // instead of opening another app.
                webDesc.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                LearnMore.this.invalidateOptionsMenu();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This callback also fires for failed subresources, and each call hides the
                // progress bar.
                super.onReceivedError(view, request, error);
                progressBar.setVisibility(View.GONE);
                LearnMore.this.invalidateOptionsMenu();
            }

        });
        // JavaScript is enabled before loadUrl runs in onCreate, so the first page loads with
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
