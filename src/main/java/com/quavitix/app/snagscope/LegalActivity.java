/*
 * Shows the bundled legal page in a WebView under a toolbar that has an up arrow but no title or
 * icon. A custom WebViewClient loads any link followed from the page into the same WebView.
 */
package com.quavitix.app.snagscope;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import app.util.AppSettings;
import ui.BaseActivity;

public class LegalActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it.
        setTheme(AppSettings.getThemeIndex(getApplicationContext()));
        setContentView(R.layout.activity_legal);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setToolbar((Toolbar) findViewById(R.id.toolbar));
        if (getAppBar() != null) {
            getAppBar().setHomeAsUpEnabled(true);
            getAppBar().setShowHomeEnabled(false);
            getAppBar().setShowTitleEnabled(false);
        }

        WebView webView = findViewById(R.id.legal_text);
        // Both overloads are kept because the system calls the WebResourceRequest version from API
        // 24 and the String version on older releases; each loads the link in this WebView.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                webView.loadUrl(request.getUrl().toString());
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);
                return false;
            }
        });

        webView.loadUrl("file:///android_asset/html/legal.html");
    }
}
