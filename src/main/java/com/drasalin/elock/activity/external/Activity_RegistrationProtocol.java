/*
 * Shows the user agreement page inside a WebView, with a title bar whose back button closes the
 * screen. The page's address arrives as the intent extra "url".
 */
package com.drasalin.elock.activity.external;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseActivity;

/**
 * Shows the page of extra "url" (the user agreement).
 */
public class Activity_RegistrationProtocol extends MyBaseActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_registration_protocol);
    }

    @Override
    protected void initView() {
        webView = (WebView) findViewById(R.id.webProtocol);
        // With a WebViewClient set, links opened from the agreement page load in this WebView
        // instead of being handed to another app.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.registrationProtocol);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        // Needs webView, which initView assigns, so this must run after initView.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void setListener() {
    }
}
