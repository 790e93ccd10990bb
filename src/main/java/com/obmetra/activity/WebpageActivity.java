/*
 * Displays the URL from the target_url extra in a JavaScript-enabled WebView, with a progress bar
 * that hides once loading reaches 100. Back leaves the screen instead of stepping through page
 * history, first opening the Class given in back_activity when one was passed.
 */
package com.obmetra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.baixun.carslocation.R;

/**
 * 显示网页：extra target_url 为网址，返回时若有 back_activity 则跳转到该页面
 */
public class WebpageActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_webview);

        progressBar = (ProgressBar) findViewById(R.id.web_progress);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links load inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("target_url"));
    }

    @Override
    public void onBackPressed() {
        // The extra must hold a Class object; without it, back simply finishes.
        Class backActivity = (Class) getIntent().getSerializableExtra("back_activity");
        if (backActivity != null) {
            startActivity(new Intent(this, backActivity));
        }
        super.onBackPressed();
    }
}
