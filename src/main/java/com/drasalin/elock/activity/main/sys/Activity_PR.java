/*
 * Shows the privacy policy page in a WebView loaded from a fixed address, with a back button that
 * closes the screen. initView loads the page and attaches webViewClient and the web settings. The
 * client keeps every link inside this WebView and cancels loading when the certificate check
 * fails.
 */
package com.drasalin.elock.activity.main.sys;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseActivity;

/******************************************
 * 类名称：Activity_PR
 * 类描述：en 隐私协议
 *        cn 隐私协议
 ******************************************/
public class Activity_PR extends MyBaseActivity {

    View.OnClickListener mOnclikc = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnBack) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_sys_pr);

    }

    @Override
    protected void initView() {
        webView = (WebView) findViewById(R.id.webPr);
        webView.loadUrl("https://www.app-policy.example/info/index.html");
        webView.setWebViewClient(webViewClient);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Wide viewport plus overview mode lays the page out at its own viewport width and zooms
        // out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(webSettings.getMixedContentMode());
        }
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    }

    WebView webView;


    @Override
    protected void setActionBar() {
        // Only the back button is wired; this screen sets no title or status-bar color here.
        findViewById(R.id.btnBack).setOnClickListener(mOnclikc);
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void initData() {

    }

    WebViewClient webViewClient = new WebViewClient() {

        @Override

        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loading the link in the same view and returning true keeps navigation inside this
            // screen instead of handing the link to another app.
            view.loadUrl(url);

            return true;

        }

        @Override

        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // These two overrides only call the default WebViewClient behaviour.
            super.onPageStarted(view, url, favicon);

        }

        @Override

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            super.onReceivedError(view, request, error);

        }

        @Override

        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // A page whose certificate fails validation is not shown, and no message is given to
            // the user.
            handler.cancel();// 拒绝证书

        }

    };
}
