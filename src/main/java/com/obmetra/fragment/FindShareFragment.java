/*
 * Shows a web page in a WebView, passing the user's token and, when known, the current coordinates
 * as query parameters. Setup turns on JavaScript, DOM storage and geolocation, and tracks load
 * progress in a bar. Navigation stays inside the WebView only for hosts that isAppHost accepts,
 * and other links go to an external viewer. The same host check decides which origins get location
 * permission.
 */
package com.obmetra.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.baixun.carslocation.R;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;

import app.util.Logger;

public class FindShareFragment extends Fragment {

    private Activity activity;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity must be set before initWebView, which reads it to find the geolocation database
        // directory.
        activity = getActivity();
        View view = inflater.inflate(R.layout.ds_webview, null);
        initWebView(view);

        //加载网页
        String url = "https://share.freightapp.example/?token=" + UserPrefs.getUserToken(activity);
        // Double.MIN_VALUE marks a coordinate as not yet known. Both coordinates must be set
        // before lat and lng are appended; otherwise the page gets only the token.
        if (LocationState.locationLatitude != Double.MIN_VALUE && LocationState.locationLongitude != Double.MIN_VALUE) {
            //需要作一些精度处理吗？
            url += "&" + "lat=" + LocationState.locationLatitude + "&" + "lng=" + LocationState.locationLongitude;
        }
        webView.loadUrl(url);
        Logger.logDebug("devlog", url);

        return view;
    }

    @NonNull
    private void initWebView(View view) {
        progressBar = (ProgressBar) view.findViewById(com.melrora.myandroidutil.R.id.web_progress);
        webView = (WebView) view.findViewById(com.melrora.myandroidutil.R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);    //支持js
        //设置允许访问文件数据
        webSettings.setDatabaseEnabled(true);
        // This is the path of a private app directory, which is used below as the WebView's
        // geolocation database location.
        String databasePath = activity.getApplicationContext()
                .getDir("database", activity.MODE_PRIVATE).getPath();
        //启用地理定位，设置定位的数据库路径
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(databasePath);
        //开启DOM storage API 功能
        webSettings.setDomStorageEnabled(true);


        //设置WebChromeClient类
        webView.setWebChromeClient(new WebChromeClient() {
            //设置加载进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides only at full completion, and any later progress below 100 shows it
                // again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                String originHost = origin == null ? null : Uri.parse(origin).getHost();
                // Location is granted only when the origin's host passes isAppHost. The final
                // false means the choice is not remembered, so a later request is decided again.
                callback.invoke(origin, isAppHost(originHost), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        //设置WebViewClient类
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logDebug("devlog", "url=" + url);
                //获取网页域名
                String host = Uri.parse(url).getHost();
                //判断url是否是指定的网站
                if (isAppHost(host)) {
                    //是则在当前WebView中打开
                    view.loadUrl(url);
                    return false;
                } else {
                    //调用系统浏览器
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }
        });
    }

    /**
     * Accepts the base domain or any subdomain, ignoring case, so share.freightapp.example and
     * FREIGHTAPP.EXAMPLE both pass. notfreightapp.example fails because the suffix check needs the
     * leading dot. A null host, as from a URL without one, returns false.
     */
    private static boolean isAppHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(java.util.Locale.US);
        return h.equals("freightapp.example") || h.endsWith(".freightapp.example");
    }
}
