/*
 * Shows a web page whose title, URL or HTML content, and JavaScript switch come from Intent
 * extras. A non-empty URL takes precedence over content. The back key first moves back through the
 * WebView's history and closes the page only when no history is left.
 */
package com.velrelin.cloud.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.GlobalConsts.Extra;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.log.MyLog;

/**
 * 网页页面: 标题, 网址或 HTML 内容, 是否启用 JavaScript 由 Intent 传入 (见 IntentBuilder.startWebViewActivity)
 */
public class WebViewActivity extends CustomActivity {

    private static final String TAG = "WebViewActivity";

    private WebView mWebView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_web_view, true);
        // The toolbar title is the WEB_TITLE extra and is null when the extra is absent.
        setToolbarTitle(getIntent().getStringExtra(Extra.WEB_TITLE));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initViews() {
        super.initViews();
        Intent intent = getIntent();
        String url = intent.getStringExtra(Extra.WEB_URL);
        String content = intent.getStringExtra(Extra.WEB_CONTENT);
        MyLog.d(TAG, "url = " + url);

        mWebView = (WebView) findViewById(R.id.webview);
        // JavaScript is off unless the Intent sets WEB_JS_ENABLED to true.
        mWebView.getSettings().setJavaScriptEnabled(intent.getBooleanExtra(Extra.WEB_JS_ENABLED, false));
        // 页面里的链接仍在本页面打开
        mWebView.setWebViewClient(new WebViewClient());
        // An empty URL falls through to the HTML content. With neither extra, nothing is loaded
        // and the page stays blank.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        } else if (content != null) {
            // The base URL is null, so relative links inside the HTML have no base to resolve
            // against.
            mWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
    }

    @Override
    protected void onBack() {
        // The toolbar's back action takes the same path as the hardware back key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy. onBackPressed and this method assume
        // initViews has already set mWebView.
        mWebView.destroy();
        super.onDestroy();
    }
}
