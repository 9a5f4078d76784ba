/*
 * Opens a web page inside the app: goActivity puts a title and a URL in the intent, and initView
 * reads them back into the top bar and a WebView. The top bar's left button closes the screen, and
 * its right button does nothing.
 */
package com.ixmevex.hoochat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.widget.TopBar;

/**
 * Shows a web page (terms, privacy) under a top bar with a back button.
 */
public class H5Activity extends BaseActivity {

    public static void goActivity(Context context, String title, String url, Object extra) {
        // The keys title and url must match the getStringExtra calls in initView.
        Intent intent = new Intent(context, H5Activity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.pa_activity_h5;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        TopBar topBar = bind(R.id.topBar);
        topBar.setTitle(getIntent().getStringExtra("title"));
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {
            }
        });
        WebView webView = bind(R.id.pa_web);
        // Links open inside the page instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        // The URL is read from the same extra that goActivity set.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
