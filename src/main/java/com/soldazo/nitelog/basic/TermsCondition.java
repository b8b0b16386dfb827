/*
 * Shows either the terms of service or the privacy policy in a WebView inside the shared toolbar
 * screen, chosen by whether the launching intent carries a "terms" extra. onCreate binds the views
 * and installs the WebView client before loading the URL. That order lets the first page load
 * already drive the progress bar.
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

public class TermsCondition extends CommonToolbar {
    private Context context;

    private WebView webDesc;
    private ProgressBar progressBar;
    private FrameLayout flWeb;
    private NestedScrollView nsvDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aboutus);
        this.context = this;

        initializeView();
        setWebViewListener();

        getIntentData();
    }


    /**
     * The client keeps every link inside this WebView and shows the progress bar while a page
     * loads. It hides the bar when the page finishes or fails, and each change calls
     * invalidateOptionsMenu so the toolbar menu is rebuilt.
     */
    private void setWebViewListener() {
        webDesc.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
                super.onReceivedError(view, request, error);
                progressBar.setVisibility(View.GONE);
                invalidateOptionsMenu();
            }
        });

        webDesc.getSettings().setJavaScriptEnabled(true);
        webDesc.setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Any intent without a "terms" extra, including one carrying "policy" or no extra at all,
     * shows the privacy policy. The user agent is set before loadUrl so the first request already
     * uses it.
     */
    private void getIntentData() {
        webDesc.getSettings().setUserAgentString(getString(R.string.user_agent));
        if (getIntent().hasExtra("terms")) {
            tvTitle.setText(getString(R.string.terms_of_service));

            // Both branches hide the scrollable text view and show the WebView container, so only
            // web content is displayed.
            nsvDesc.setVisibility(View.GONE);
            flWeb.setVisibility(View.VISIBLE);

            webDesc.loadUrl(getString(R.string.url_terms));

        } else {
            tvTitle.setText(getString(R.string.privacy_policy));

            nsvDesc.setVisibility(View.GONE);
            flWeb.setVisibility(View.VISIBLE);

            webDesc.loadUrl(getString(R.string.url_privacy_policy));
        }
    }

    /**
     * Must run before setWebViewListener and getIntentData, which both use these views.
     */
    private void initializeView() {
        nsvDesc = findViewById(R.id.nsv_desc);
        webDesc = findViewById(R.id.webDesc);
        flWeb = findViewById(R.id.fl_web);
        progressBar = findViewById(R.id.progressBar);
    }
}
